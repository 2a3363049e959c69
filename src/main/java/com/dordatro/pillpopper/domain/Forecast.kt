/*
 * Computes stock forecasts and daily interaction guidance from medication, inventory and schedule
 * data, and holds the fixed text and compartment tables used for display. dailyUse averages a
 * medication's weekly scheduled units into a per-day rate. daysRemaining turns that rate and a
 * quantity into whole days, and formatDays renders the result, including the null no-schedule
 * case. guidanceFor pairs one day's active schedule entries and uses slotIndex to keep only pairs
 * at most one compartment apart. It then matches those pairs against catalog rules by medicine
 * name. None of these functions keeps state between calls.
 */
package com.dordatro.pillpopper.domain

import com.dordatro.pillpopper.data.InteractionRule
import com.dordatro.pillpopper.data.Inventory
import com.dordatro.pillpopper.data.Medication
import com.dordatro.pillpopper.data.ScheduleEntity
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

const val REPORT_FOOTER = "Educational organizer only — not medical advice and not a medical record. Confirm every medicine with a licensed clinician. Emergencies: call 911 or Poison Control."

/**
 * List order matters: slotIndex positions decide which compartments guidanceFor treats as
 * neighbors, so reordering entries changes the guidance.
 */
val SLOTS: List<SlotDef> = listOf(
    SlotDef("morning", "Morning", "Waking dose"),
    SlotDef("breakfast", "Breakfast", "With the morning meal"),
    SlotDef("midMorning", "Mid-morning", "Between breakfast and lunch"),
    SlotDef("lunch", "Lunch", "Mid-day meal"),
    SlotDef("midAfternoon", "Mid-afternoon", "Between lunch and dinner"),
    SlotDef("dinner", "Dinner", "Evening meal"),
    SlotDef("evening", "Evening", "Bedtime"),
)

/**
 * Both day lists put Sunday at index 0 and end with Saturday.
 */
val DAY_LABELS = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")
val DAY_NAMES = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")

val DISCLAIMER: List<Pair<String, String>> = listOf(
    "Educational purpose only" to "Pill Popper is a self-managed organizational tool. Schedules, stock estimates, and interaction notes are general information, not instructions for your care.",
    "No medical advice" to "Pill Popper does not provide medical, clinical, pharmaceutical, or healthcare advice. It is not a licensed practitioner or a diagnostic tool.",
    "No doctor–patient relationship" to "Using this app does not create a healthcare provider–patient relationship.",
    "Consult a professional" to "Ask a licensed physician or pharmacist about dosage, timing, and interactions. Do not ignore professional medical advice because of something you saw here.",
    "Interaction catalog limits" to "Guidance uses a small generalized reference list. It does not cover every drug–drug or food–drug interaction.",
    "Emergencies" to "Do not use Pill Popper for emergencies. If this is an emergency or a suspected overdose, call local emergency services (911) or Poison Control (1-800-222-1222 in the US).",
    "Your entries and alarms" to "You are responsible for what you type. Reminders depend on the device and battery settings. They can be late or missed.",
    "Caregiver reports" to "Printed summaries are unverified notes you entered. They are not official medical records.",
)

/** Average units per day for a medication, across its weekly schedule blocks. */
fun dailyUse(medicationId: Long, schedules: List<ScheduleEntity>): Double =
    schedules.filter { it.medicationId == medicationId }.sumOf { it.units } / 7.0

/** Whole days of stock left at the current run rate, or null when daily use is not positive. */
fun daysRemaining(qty: Double, daily: Double): Int? {
    // A zero or negative rate returns null instead of dividing, and formatDays shows that as "No
    // schedule".
    if (daily <= 0.0) return null
    // Rounds down, so 10 units at 3 per day gives 3.33 and reports 3 days.
    return floor(qty / daily).toInt()
}

/** Low stock means at or below the reorder point; an unscheduled medicine with zero stock is never flagged. */
fun lowStock(inv: Inventory, scheduled: Boolean): Boolean =
    if (!scheduled && inv.currentQty == 0.0) false else inv.currentQty <= inv.reorderThresh

fun slotIndex(id: String): Int {
    val i = SLOTS.indexOfFirst { it.id == id }
    // Unknown slot ids fall back to index 0, so guidanceFor treats them as the morning
    // compartment.
    return if (i < 0) 0 else i
}

/** "HH:mm" → "7:30 AM". */
fun formatClock(hhmm: String): String {
    val parts = hhmm.split(":")
    // Missing or non-numeric hour or minute parts become 0, so an empty string formats as 12:00
    // AM.
    val h = parts.getOrNull(0)?.toIntOrNull() ?: 0
    val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
    val suffix = if (h >= 12) "PM" else "AM"
    // Maps 0 and 12 to 12: "13:05" gives 13 % 12 = 1 and yields "1:05 PM", while "00:30" yields
    // "12:30 AM".
    val h12 = when (val hh = h % 12) {
        0 -> 12
        else -> hh
    }
    return "$h12:${m.toString().padStart(2, '0')} $suffix"
}

fun formatDays(days: Int?): String = when {
    days == null -> "No schedule"
    // Zero or negative days both read as "Out".
    days <= 0 -> "Out"
    days == 1 -> "1 day"
    else -> "$days days"
}

/**
 * Interaction guidance for one day, from catalog rules matching active medicines
 * in the same or neighboring compartments. Conflicts surface first.
 */
fun guidanceFor(
    day: Int,
    meds: List<Medication>,
    schedules: List<ScheduleEntity>,
    rules: List<InteractionRule>,
): List<Guidance> {
    // Inactive medicines are left out of this map, so the next line also drops their schedule
    // entries.
    val medsById = meds.filter { it.isActive }.associateBy { it.id }
    val items = schedules.filter { it.dayOfWeek == day && medsById.containsKey(it.medicationId) }
    val out = mutableListOf<Guidance>()
    val seen = mutableSetOf<String>()

    for (i in items.indices) {
        for (j in i + 1 until items.size) {
            val a = items[i]
            val b = items[j]
            // Two entries for the same medication never form a pair, even when they sit in
            // different compartments.
            if (a.medicationId == b.medicationId) continue
            // Breakfast (1) and mid-morning (2) give a gap of 1 and count as neighbors. Breakfast
            // and lunch (3) give a gap of 2 and are skipped.
            val gap = abs(slotIndex(a.timeSlot) - slotIndex(b.timeSlot))
            if (gap > 1) continue
            val medA = medsById[a.medicationId] ?: continue
            val medB = medsById[b.medicationId] ?: continue
            val where = if (gap == 0) "Same compartment" else "Neighboring compartments"

            for (rule in rules) {
                // Keys are matched as case-insensitive substrings in both orientations, so entry
                // order does not decide a match.
                val hit = (medA.name.contains(rule.medAKey, ignoreCase = true) &&
                    medB.name.contains(rule.medBKey, ignoreCase = true)) ||
                    (medA.name.contains(rule.medBKey, ignoreCase = true) &&
                        medB.name.contains(rule.medAKey, ignoreCase = true))
                if (!hit) continue
                val lo = min(a.medicationId, b.medicationId)
                val hi = max(a.medicationId, b.medicationId)
                // Ordering the ids makes the key independent of pair order, so a rule is reported
                // once per medicine pair per day. The "where" text comes from the first pair
                // found.
                val key = "${rule.id}:$lo:$hi"
                if (!seen.add(key)) continue
                out += Guidance(rule.type, rule.summary, "${medA.name} and ${medB.name}", where)
            }
        }
    }
    // sortedBy is stable, so conflicts come first and every other entry keeps its discovery order.
    return out.sortedBy { if (it.type == "conflict") 0 else 1 }
}
