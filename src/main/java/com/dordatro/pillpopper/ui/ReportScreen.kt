/*
 * Builds a caregiver summary from a person's profile, medications, schedules, inventory, refills,
 * stores and interaction rules. It also offers a button that hands a plain-text version to
 * printCaregiverReport. Shared values are computed first: active medications, a timestamp and
 * deduplicated interaction notes. From these, the composable builds two outputs: the printed line
 * list and the on-screen card. The two are assembled independently, so a change to one section
 * must be repeated in the other. Both follow the same section order, and optional sections appear
 * only when their source list is non-empty.
 */
package com.dordatro.pillpopper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordatro.pillpopper.data.InteractionRule
import com.dordatro.pillpopper.data.Inventory
import com.dordatro.pillpopper.data.Medication
import com.dordatro.pillpopper.data.Person
import com.dordatro.pillpopper.data.RefillHistory
import com.dordatro.pillpopper.data.ScheduleEntity
import com.dordatro.pillpopper.data.Store
import com.dordatro.pillpopper.domain.DAY_LABELS
import com.dordatro.pillpopper.domain.SLOTS
import com.dordatro.pillpopper.domain.REPORT_FOOTER
import com.dordatro.pillpopper.domain.daysRemaining
import com.dordatro.pillpopper.domain.dailyUse
import com.dordatro.pillpopper.domain.formatDays
import com.dordatro.pillpopper.domain.guidanceFor
import com.dordatro.pillpopper.print.printCaregiverReport
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

// A caregiver-friendly text summary. Hands off to the OS print → Save as PDF.
@Composable
fun ReportScreen(
    person: Person?,
    meds: List<Medication>,
    schedules: List<ScheduleEntity>,
    inventory: List<Inventory>,
    refills: List<RefillHistory>,
    stores: List<Store>,
    rules: List<InteractionRule>,
) {
    val p = palette()
    val context = LocalContext.current
    // Only active medications appear in the list and weekly box, but the full meds list is still
    // used for notes and refill name lookups.
    val active = meds.filter { it.isActive }
    // Computed once per composition in the device's locale format and reused in both the printed
    // and the on-screen header so they show the same time.
    val now = LocalDateTime.now().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM))

    // guidanceFor runs once per day index 0 to 6, so a note that applies on several days comes
    // back several times. distinctBy keeps the first note for each summary-plus-names string.
    val notes = buildList {
        for (d in 0..6) addAll(guidanceFor(d, meds, schedules, rules))
    }.distinctBy { it.summary + it.names }

    // Each string becomes one printed line after joining with newlines, and each empty string
    // gives a blank line between sections.
    val lines = buildList {
        add("Pill Popper caregiver summary")
        add("Prepared for ${person?.name ?: "this box"}. Generated $now")
        if (person != null) {
            // Only non-blank facts are kept. If all three are blank, no line is added. Example:
            // blank birth date, height "170 cm", weight "70 kg" gives "170 cm · 70 kg".
            listOfNotNull(
                person.dateOfBirth.takeIf { it.isNotBlank() }?.let { "Born $it" },
                person.height.takeIf { it.isNotBlank() },
                person.weight.takeIf { it.isNotBlank() },
            ).takeIf { it.isNotEmpty() }?.let { add(it.joinToString(" · ")) }
            if (person.allergies.isNotBlank()) add("Allergies: ${person.allergies}")
            if (person.notes.isNotBlank()) add(person.notes)
            listOfNotNull(
                person.caregiverName.takeIf { it.isNotBlank() },
                person.caregiverPhone.takeIf { it.isNotBlank() },
                person.caregiverEmail.takeIf { it.isNotBlank() },
            ).takeIf { it.isNotEmpty() }?.let { add("Caregiver: ${it.joinToString(" · ")}") }
        }
        add("")
        add("Active list")
        active.forEach { m ->
            val inv = inventory.find { it.medicationId == m.id }
            val used = dailyUse(m.id, schedules)
            // A days-left figure is shown only when the medication has at least one schedule entry
            // and an inventory row. Otherwise a dash is shown.
            val left = if (schedules.any { s -> s.medicationId == m.id } && inv != null)
                formatDays(daysRemaining(inv.currentQty, used)) else "—"
            add("${m.name} ${m.dosage} · ${inv?.currentQty ?: 0.0} ${inv?.unitLabel ?: "units"} · $left")
        }
        add("")
        add("Weekly box")
        // Each slot gets one line covering every day label. The label's index is compared with
        // dayOfWeek, so DAY_LABELS order must match those values. Schedule entries for inactive or
        // unknown medications are dropped by mapNotNull.
        SLOTS.forEach { def ->
            val parts = DAY_LABELS.mapIndexed { d, label ->
                val names = schedules.filter { it.dayOfWeek == d && it.timeSlot == def.id }
                    .mapNotNull { s -> active.find { it.id == s.medicationId }?.name }
                "$label: ${if (names.isEmpty()) "—" else names.joinToString()}"
            }
            add("${def.label} — ${parts.joinToString(" | ")}")
        }
        if (notes.isNotEmpty()) {
            add("")
            add("Educational notes")
            notes.forEach { g ->
                add("${if (g.type == "conflict") "Potential conflict" else "Possible synergy"}. ${g.names}. ${g.summary}")
            }
        }
        if (stores.isNotEmpty()) {
            add("")
            add("Stores")
            // trim removes only outer spaces, so a blank phone or address can still leave a double
            // space inside the line.
            stores.forEach { s -> add("${s.name} ${s.phone} ${s.address}".trim()) }
        }
        if (refills.isNotEmpty()) {
            add("")
            add("Recent refills")
            // The first ten refills in the order the caller supplied are printed, so "recent"
            // depends on that ordering.
            refills.take(10).forEach { r ->
                val m = meds.find { it.id == r.medicationId }
                // A refill whose medication id matches nothing in meds is printed as "Medication".
                add("${r.refillDate}: ${m?.name ?: "Medication"} +${r.refillQty}")
            }
        }
        add("")
        add(REPORT_FOOTER)
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ScreenTitle(
            "Caregiver report",
            "A summary for an appointment. Print it, or choose Save as PDF in the print dialog. " +
                "It is your notes, not a chart.",
        )
        // The click uses the lines list built during this composition, so it prints whatever data
        // was shown when the screen last recomposed.
        PrimaryButton("Print / Save PDF", onClick = {
            printCaregiverReport(context, lines.joinToString("\n"))
        })

        SectionCard {
            Text("PILL POPPER · 1.0.0", color = p.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text("Medication summary", color = p.fg, fontSize = 28.sp, fontFamily = displayFont)
            Text("Prepared for ${person?.name ?: "this box"}. Generated $now.", color = p.muted, fontSize = 14.sp)
            if (person != null) {
                val facts = listOfNotNull(
                    person.dateOfBirth.takeIf { it.isNotBlank() }?.let { "Born $it" },
                    person.height.takeIf { it.isNotBlank() },
                    person.weight.takeIf { it.isNotBlank() },
                ).joinToString(" · ")
                // facts is joined even when the list is empty, so blankness decides whether the
                // line is shown.
                if (facts.isNotBlank()) Text(facts, color = p.fg, fontSize = 14.sp)
                if (person.allergies.isNotBlank()) Text("Allergies: ${person.allergies}", color = p.fg, fontSize = 14.sp)
                if (person.notes.isNotBlank()) Text(person.notes, color = p.muted, fontSize = 14.sp)
                val cg = listOfNotNull(
                    person.caregiverName.takeIf { it.isNotBlank() },
                    person.caregiverPhone.takeIf { it.isNotBlank() },
                    person.caregiverEmail.takeIf { it.isNotBlank() },
                ).joinToString(" · ")
                if (cg.isNotBlank()) Text("Caregiver: $cg", color = p.fg, fontSize = 14.sp)
            }
            Text("Active list", color = p.fg, fontSize = 22.sp, fontFamily = displayFont)
            active.forEach { m ->
                val inv = inventory.find { it.medicationId == m.id }
                val used = dailyUse(m.id, schedules)
                val left = if (schedules.any { s -> s.medicationId == m.id } && inv != null)
                    formatDays(daysRemaining(inv.currentQty, used)) else "—"
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f)) {
                        Text(m.name, color = p.fg, fontWeight = FontWeight.SemiBold)
                        if (m.brand.isNotBlank()) Text(m.brand, color = p.muted, fontSize = 13.sp)
                    }
                    // Falls back to the form when the dosage is blank, whereas the printed line
                    // uses the dosage as is.
                    Text(m.dosage.ifBlank { m.form }, color = p.fg, fontSize = 14.sp)
                    Text(left, color = p.fg, fontSize = 14.sp)
                }
            }
            Text("Weekly box", color = p.fg, fontSize = 22.sp, fontFamily = displayFont)
            // Unlike the printed version, only days that have medications are listed. Example: a
            // slot labelled Morning with entries on two days gives "Morning: Mon Aspirin · Wed
            // Aspirin", and a slot with none gives "Morning —".
            SLOTS.forEach { def ->
                val parts = buildList {
                    DAY_LABELS.forEachIndexed { d, label ->
                        val names = schedules.filter { it.dayOfWeek == d && it.timeSlot == def.id }
                            .mapNotNull { s -> active.find { it.id == s.medicationId }?.name }
                        if (names.isNotEmpty()) add("$label ${names.joinToString()}")
                    }
                }
                Text(
                    "${def.label}${if (parts.isEmpty()) " —" else ": " + parts.joinToString(" · ")}",
                    color = p.fg, fontSize = 14.sp,
                )
            }
            if (notes.isNotEmpty()) {
                Text("Educational notes", color = p.fg, fontSize = 22.sp, fontFamily = displayFont)
                notes.forEach { g ->
                    val kind = if (g.type == "conflict") "Potential conflict" else "Possible synergy"
                    // The where field is lowercased and shown in parentheses after the names.
                    Text("$kind. ${g.names} (${g.where.lowercase()}). ${g.summary}", color = p.fg, fontSize = 14.sp)
                }
            }
            if (stores.isNotEmpty()) {
                Text("Stores", color = p.fg, fontSize = 22.sp, fontFamily = displayFont)
                stores.forEach { s ->
                    val tail = listOf(s.phone, s.address).filter { it.isNotBlank() }.joinToString(" · ")
                    Text("${s.name}${if (tail.isBlank()) "" else " — $tail"}", color = p.fg, fontSize = 14.sp)
                }
            }
            if (refills.isNotEmpty()) {
                Text("Recent refills", color = p.fg, fontSize = 22.sp, fontFamily = displayFont)
                refills.take(10).forEach { r ->
                    val m = meds.find { it.id == r.medicationId }
                    Text("${r.refillDate}: ${m?.name ?: "Medication"} +${r.refillQty}", color = p.fg, fontSize = 14.sp)
                }
            }
            // The on-screen footer adds more text after REPORT_FOOTER than the printed version
            // carries.
            Text(
                "$REPORT_FOOTER Sample Apps Ltd. Not a medical record.",
                color = p.muted, fontSize = 12.sp,
            )
        }
    }
}
