/*
 * Renders one week of a pill box as a Compose screen: a strip of seven days starting on Sunday, a
 * board of the selected day's slots with their scheduled medications, then interaction guidance,
 * plus sample, low-stock and empty-box notices. BoxScreen keeps only one piece of state of its
 * own, which slot's add dialog is open. Everything else is derived from the lists passed in, and
 * every user action goes out through a callback, so the screen changes only when the caller
 * updates those lists. Schedules, dose logs and inventory are joined by medication id and schedule
 * id, and a dose log is matched to a day by comparing its date with LocalDate.toString(). dueSlot
 * picks the slot to highlight from the clock, and trimQty formats the stock that remains.
 */
package com.dordatro.pillpopper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dordatro.pillpopper.data.DoseLog
import com.dordatro.pillpopper.data.InteractionRule
import com.dordatro.pillpopper.data.Inventory
import com.dordatro.pillpopper.data.Medication
import com.dordatro.pillpopper.data.ScheduleEntity
import com.dordatro.pillpopper.domain.DAY_LABELS
import com.dordatro.pillpopper.domain.DAY_NAMES
import com.dordatro.pillpopper.domain.SLOTS
import com.dordatro.pillpopper.domain.formatClock
import com.dordatro.pillpopper.domain.guidanceFor

import java.time.LocalDate
import java.time.LocalTime

/**
 * Draws the week strip and the board for `selected`. A non-null focusSlot scrolls to that slot and
 * outlines it. onMark gets the schedule, the selected date as an ISO string, and "taken" or
 * "skipped". onUndo gets the schedule id and that same date string. onPlace gets a medication id,
 * the selected weekday index and a slot id.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BoxScreen(
    selected: LocalDate,
    onSelect: (LocalDate) -> Unit,
    focusSlot: String?,
    meds: List<Medication>,
    schedules: List<ScheduleEntity>,
    inventory: List<Inventory>,
    doses: List<DoseLog>,
    rules: List<InteractionRule>,
    slotTimes: Map<String, String>,
    sample: Boolean,
    onLoadSample: () -> Unit,
    onClear: () -> Unit,
    onMark: (ScheduleEntity, String, String) -> Unit,
    onUndo: (Long, String) -> Unit,
    onPlace: (medId: Long, day: Int, slot: String) -> Unit,
    onEdit: (Long?) -> Unit,
    onDisclaimer: () -> Unit,
) {
    val p = palette()
    val today = LocalDate.now()
    // value % 7 maps Sunday to 0 and Saturday to 6, so weekStart is the Sunday on or before
    // selected. A Wednesday (value 3) goes back 3 days, and a Sunday (value 7, so 0) stays put.
    val weekStart = selected.minusDays((selected.dayOfWeek.value % 7).toLong())
    val week = (0..6).map { weekStart.plusDays(it.toLong()) }
    // The same Sunday-first 0..6 index is used for DAY_LABELS, for DAY_NAMES and for matching
    // ScheduleEntity.dayOfWeek, so all three must share that numbering.
    val dayIndex = selected.dayOfWeek.value % 7
    val activeMeds = meds.filter { it.isActive }
    val guidance = guidanceFor(dayIndex, meds, schedules, rules)
    // Only today's board can have a due slot. For any other selected day this is null, so nothing
    // is highlighted as due.
    val dueSlotId = if (selected == today) dueSlot(LocalTime.now(), slotTimes) else null
    // Holds the id of the slot whose add dialog is open, and null means the dialog is closed. The
    // Add row sets it, and dismissing the dialog or picking a medication clears it.
    var addSlot by remember { mutableStateOf<String?>(null) }

    // A medication is low when it is active, has at least one schedule on any weekday, and its
    // first inventory row has currentQty at or below reorderThresh. For example, a quantity of 5
    // with a threshold of 5 is listed. With no inventory row the let yields null, which fails ==
    // true, so that medication is left out.
    val low = activeMeds.filter {
        schedules.any { s -> s.medicationId == it.id } &&
            inventory.firstOrNull { i -> i.medicationId == it.id }
                ?.let { i -> i.currentQty <= i.reorderThresh } == true
    }

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        if (sample) {
            SectionCard {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Sample week loaded.", color = p.muted, fontSize = 14.sp)
                    Text(
                        "Clear",
                        modifier = Modifier.clickable { onClear() },
                        color = p.primary,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        if (low.isNotEmpty()) {
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(color = p.warn, fontWeight = FontWeight.SemiBold)) {
                        append("Low stock. ")
                    }
                    // joinToString uses its default ", " separator, so two names read "Iron,
                    // Melatonin are at or under the reorder line."
                    append(low.joinToString { it.name })
                    append(if (low.size == 1) " is" else " are")
                    append(" at or under the reorder line.")
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .border(1.dp, p.warn.copy(alpha = 0.4f), RoundedCornerShape(16.dp))
                    .background(p.warn.copy(alpha = 0.1f))
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                color = p.fg,
                fontSize = 14.sp,
            )
        }

        // Week header
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Both arrows select the Sunday of the neighbouring week, not the same weekday in that
            // week.
            IconSquare(Icons.Outlined.ChevronLeft, "Previous week") { onSelect(weekStart.minusDays(7)) }
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (d in week) {
                    val dow = d.dayOfWeek.value % 7
                    // Only schedules of active medications count, the same filter the board uses,
                    // so the counter and the compartments agree.
                    val daySched = schedules.filter { it.dayOfWeek == dow && activeMeds.any { m -> m.id == it.medicationId } }
                    // Counts schedules, not log rows. A schedule with two "taken" logs for that
                    // date still counts once, and skipped doses are not counted. Two of three
                    // taken shows "2/3".
                    val taken = daySched.count { s ->
                        doses.any { it.scheduleId == s.id && it.date == d.toString() && it.status == "taken" }
                    }
                    val isSelected = d == selected
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .height(72.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(if (isSelected) p.primary else p.surface)
                            .border(1.dp, if (isSelected) p.primary else p.border, RoundedCornerShape(16.dp))
                            .clickable { onSelect(d) }
                            .padding(vertical = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Text(DAY_LABELS[dow], color = if (isSelected) p.onPrimary else p.muted, fontSize = 11.sp)
                        Text(
                            d.dayOfMonth.toString(),
                            color = if (isSelected) p.onPrimary else p.fg,
                            fontSize = 18.sp,
                            fontFamily = displayFont,
                            lineHeight = 20.sp,
                        )
                        // A day with nothing scheduled shows no counter at all, rather than "0/0".
                        if (daySched.isNotEmpty()) {
                            Text(
                                "${taken}/${daySched.size}",
                                color = if (isSelected) p.onPrimary else p.muted,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
            }
            IconSquare(Icons.Outlined.ChevronRight, "Next week") { onSelect(weekStart.plusDays(7)) }
        }
        // Shown only when some other day is selected, and it returns the strip and board to the
        // current week.
        if (selected != today) {
            Text(
                "Jump to today",
                modifier = Modifier.clickable { onSelect(today) },
                color = p.primary,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // Compartment board
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .border(1.dp, p.border, RoundedCornerShape(24.dp))
                .background(p.surface),
        ) {
            Column(modifier = Modifier.fillMaxWidth().background(p.ink).padding(16.dp)) {
                Text(
                    if (selected == today) "TODAY" else "COMPARTMENT",
                    color = p.mint,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.sp,
                )
                Text(DAY_NAMES[dayIndex], color = p.onInk, fontSize = 32.sp, fontFamily = displayFont, lineHeight = 34.sp)
                Text("Seven slots, the same order as a weekly pill box.", color = p.onInk, fontSize = 14.sp)
            }
            // Slots appear in SLOTS order, which is also the order dueSlot uses when it breaks
            // ties.
            SLOTS.forEachIndexed { i, s ->
                val focusReq = remember(s.id) { BringIntoViewRequester() }
                // Keyed on both focusSlot and selected, so moving to another day while focusSlot
                // stays the same scrolls to the slot again.
                LaunchedEffect(focusSlot, selected) {
                    if (focusSlot == s.id) focusReq.bringIntoView()
                }
                val slotSched = schedules.filter { it.dayOfWeek == dayIndex && it.timeSlot == s.id && activeMeds.any { m -> m.id == it.medicationId } }
                // A slot is pending while at least one of its schedules lacks a "taken" or
                // "skipped" log for the selected date. Both the shaded background and "Due now"
                // need this as well as the clock, so a slot that is fully handled stops being
                // flagged even inside its window.
                val hasPending = slotSched.any { sc ->
                    doses.none { it.scheduleId == sc.id && it.date == selected.toString() && (it.status == "taken" || it.status == "skipped") }
                }
                // Draws a divider between slots only, with none above the first.
                if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(p.border))
                Column(
                    modifier = Modifier
                        .bringIntoViewRequester(focusReq)
                        .fillMaxWidth()
                        .background(if (dueSlotId == s.id && hasPending) p.surface2 else p.surface)
                        .then(if (focusSlot == s.id) Modifier.border(2.dp, p.primary) else Modifier)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(s.label, color = p.fg, fontSize = 22.sp, fontFamily = displayFont)
                            Text(s.hint, color = p.muted, fontSize = 14.sp)
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            // The "08:00" fallback is only for display. dueSlot skips any slot
                            // missing from slotTimes, so such a slot shows a time but is never
                            // due.
                            Text(formatClock(slotTimes[s.id] ?: "08:00"), color = p.primary, fontWeight = FontWeight.SemiBold)
                            if (dueSlotId == s.id && hasPending) {
                                Text("Due now", color = p.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                    if (slotSched.isEmpty()) {
                        Text("Empty compartment.", color = p.muted, fontSize = 14.sp)
                    }
                    for (sched in slotSched) {
                        val med = activeMeds.firstOrNull { it.id == sched.medicationId } ?: continue
                        // The first log for this schedule and date, whatever its status, decides
                        // whether Take/Skip or Undo is shown.
                        val dose = doses.firstOrNull { it.scheduleId == sched.id && it.date == selected.toString() }
                        val inv = inventory.firstOrNull { it.medicationId == med.id }
                        FlowRow(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(16.dp))
                                .border(1.dp, p.border, RoundedCornerShape(16.dp))
                                .background(p.bg)
                                .padding(10.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Column(modifier = Modifier.clickable { onEdit(med.id) }) {
                                Text(med.name, color = p.fg, fontWeight = FontWeight.SemiBold)
                                // When dosage is blank, the medication's form is shown in its
                                // place.
                                Text(med.dosage.ifBlank { med.form }, color = p.muted, fontSize = 13.sp)
                                if (inv != null) {
                                    // trimQty drops a whole number's decimal, so a count of 12.0
                                    // reads "12 left".
                                    Text("${trimQty(inv.currentQty)} left", color = p.muted, fontSize = 12.sp)
                                }
                            }
                            // With no log yet, Take and Skip write the status strings that the
                            // week counter and hasPending check for.
                            if (dose == null) {
                                Text(
                                    "Take",
                                    modifier = Modifier.clickable { onMark(sched, selected.toString(), "taken") },
                                    color = p.primary,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                Text(
                                    "Skip",
                                    modifier = Modifier.clickable { onMark(sched, selected.toString(), "skipped") },
                                    color = p.muted,
                                )
                            } else {
                                // The stored status string is shown as it is, for example "taken"
                                // or "skipped".
                                Text(dose.status, color = p.muted)
                                // Undo passes the schedule id and date. Once the caller removes
                                // the log, dose becomes null and Take/Skip return.
                                Text(
                                    "Undo",
                                    modifier = Modifier.clickable { onUndo(sched.id, selected.toString()) },
                                    color = p.primary,
                                )
                            }
                        }
                    }
                    // Tapping sets addSlot to this slot's id, which opens the dialog drawn after
                    // the main column.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.clickable { addSlot = s.id }.padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Icon(Icons.Outlined.Add, null, Modifier.size(18.dp), tint = p.primary)
                        Text("Add to ${s.label.lowercase()}", color = p.primary, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }

        // guidanceFor works from all medications, schedules and rules for the selected weekday.
        // Each result becomes a card that can open the disclaimer.
        for (g in guidance) {
            GuidanceCard(g, onDisclaimer)
        }

        // Checks the whole schedule list, not just the selected day. A day with nothing on it
        // shows "Empty compartment." slots, but this card appears only when no day has any
        // schedule.
        if (schedules.isEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .border(1.dp, p.border, RoundedCornerShape(24.dp))
                    .background(p.surface)
                    .padding(horizontal = 16.dp, vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("The box is clear", fontSize = 26.sp, fontFamily = displayFont, color = p.fg, textAlign = TextAlign.Center)
                Text(
                    "Load a sample week to see compartments, a calcium–iron note, and a low-stock melatonin count. Or add your own from Meds.",
                    fontSize = 14.sp,
                    color = p.muted,
                    textAlign = TextAlign.Center,
                )
                PrimaryButton("Load sample week", Modifier.padding(top = 8.dp), onClick = onLoadSample)
            }
        }
    }

    // Add medication to the chosen slot for the selected day
    addSlot?.let { sid ->
        val slotLabel = SLOTS.firstOrNull { it.id == sid }?.label ?: "slot"
        // Drawn while addSlot is non-null, and the title falls back to "slot" if the id is not
        // found in SLOTS.
        AppDialog("Add to $slotLabel", onDismiss = { addSlot = null }) {
            // A placement covers only the selected weekday, which is why onPlace is passed
            // dayIndex.
            Text("${DAY_NAMES[dayIndex]} only. You can repeat it across the week from the medication card.", color = p.muted, fontSize = 14.sp)
            if (activeMeds.isEmpty()) Text("No active medications. Add one in Meds.", color = p.muted)
            for (m in activeMeds) {
                // Tapping a medication calls onPlace for this slot and then closes the dialog in
                // the same click.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .border(1.dp, p.border, RoundedCornerShape(12.dp))
                        .clickable { onPlace(m.id, dayIndex, sid); addSlot = null }
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Capsule()
                    Column {
                        Text(m.name, color = p.fg, fontWeight = FontWeight.SemiBold)
                        Text(m.dosage.ifBlank { m.form }, color = p.muted, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

// Returns the last slot whose time window (start to start + 75 minutes) contains now.
private fun dueSlot(now: LocalTime, times: Map<String, String>): String? {
    // Minutes since midnight, so 09:10 gives 550.
    val minutes = now.hour * 60 + now.minute
    var due: String? = null
    for (s in SLOTS) {
        val t = times[s.id] ?: continue
        val parts = t.split(":")
        // Parses "HH:mm". A missing or non-numeric part counts as 0, so "7" gives 420 and "x:30"
        // gives 30.
        val m = (parts.getOrNull(0)?.toIntOrNull() ?: 0) * 60 + (parts.getOrNull(1)?.toIntOrNull() ?: 0)
        // Each window is half-open, [start, start + 75), so an 08:00 slot is due until 09:14. When
        // windows overlap, the later slot in SLOTS order wins: at 09:10 a 09:00 slot beats it. A
        // window never wraps past midnight, so a 23:30 slot stops being due at 00:00.
        if (minutes >= m && minutes < m + 75) due = s.id
    }
    // Null when no window contains now, and then no slot on today's board is highlighted.
    return due
}

/**
 * v % 1.0 == 0.0 holds only for whole numbers, so 3.0 becomes "3" while 2.5 stays "2.5".
 */
internal fun trimQty(v: Double): String = if (v % 1.0 == 0.0) v.toInt().toString() else v.toString()
