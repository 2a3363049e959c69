/*
 * Draws a horizontally scrolling table with one column for each day of the week holding `selected`
 * and one row for each entry in SLOTS. Each cell lists the active medications whose schedules
 * match that day and slot. Schedules are matched by a day index in which Sunday is 0 and by slot
 * id. A name is struck through in the primary color when the dose log marks that schedule as taken
 * on that date. `HeaderCell` draws the corner and slot-label cells, and taps pass the cell's date
 * and slot id back to the caller.
 */
package com.dordatro.pillpopper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordatro.pillpopper.data.DoseLog
import com.dordatro.pillpopper.data.Medication
import com.dordatro.pillpopper.data.ScheduleEntity
import com.dordatro.pillpopper.domain.DAY_LABELS
import com.dordatro.pillpopper.domain.SLOTS
import com.dordatro.pillpopper.domain.SlotDef
import java.time.LocalDate

// Week grid of slots by day; tapping a cell calls `onOpen` with that day and slot id.
@Composable
fun WeekScreen(
    selected: LocalDate,
    meds: List<Medication>,
    schedules: List<ScheduleEntity>,
    doses: List<DoseLog>,
    onOpen: (LocalDate, String) -> Unit,
) {
    val c = palette()
    // Fixed week: always Sunday through Saturday of the selected date's week.
    val weekStart = selected.minusDays((selected.dayOfWeek.value % 7).toLong())
    // `dayOfWeek.value` runs from Monday=1 to Sunday=7, so `% 7` maps Sunday to 0. For example, a
    // Wednesday (3) steps back three days to its Sunday, and a Sunday (7 % 7 = 0) starts the week
    // on itself.
    val days = (0..6).map { weekStart.plusDays(it.toLong()) }
    // `medById` serves both as the filter and as the name lookup, so schedules that point at
    // inactive or unknown medications never appear.
    val activeMeds = meds.filter { it.isActive }
    val medById = activeMeds.associateBy { it.id }

    Column {
        ScreenTitle("The week", "Sunday through Saturday. Tap a cell to open that compartment.")
        Column(
            Modifier
                .padding(top = 12.dp)
                .clip(RoundedCornerShape(24.dp))
                .border(1.dp, c.border, RoundedCornerShape(24.dp))
                .horizontalScroll(rememberScrollState())
        ) {
            Column {
                // Day header row.
                Row {
                    HeaderCell("SLOT", true)
                    days.forEach { d ->
                        val dow = d.dayOfWeek.value % 7
                        Column(
                            Modifier.width(88.dp).background(c.ink).padding(8.dp)
                        ) {
                            // `DAY_LABELS` is indexed by the Sunday-0 value, so it needs at least
                            // seven entries.
                            Text(DAY_LABELS[dow], color = c.mint, fontSize = 11.sp)
                            Text(
                                d.dayOfMonth.toString(),
                                color = c.onInk,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
                SLOTS.forEach { sl: SlotDef ->
                    Row {
                        HeaderCell(sl.label, false)
                        days.forEach { d ->
                            val dow = d.dayOfWeek.value % 7
                            // This scans the whole schedule list again for every cell, 7 ×
                            // SLOTS.size times in all. Matches keep their list order.
                            val entries = schedules.filter {
                                it.dayOfWeek == dow && it.timeSlot == sl.id &&
                                    medById.containsKey(it.medicationId)
                            }
                            // The selected date's column gets the `surface2` background.
                            // `clickable` comes before `padding`, so the whole cell, padding
                            // included, responds to taps.
                            Column(
                                Modifier
                                    .width(88.dp)
                                    .heightIn(min = 64.dp)
                                    .background(if (d == selected) c.surface2 else c.surface)
                                    .border(0.5.dp, c.border)
                                    .clickable { onOpen(d, sl.id) }
                                    .padding(6.dp)
                            ) {
                                // An empty cell shows a dash so it keeps its minimum height and
                                // stays visibly tappable.
                                if (entries.isEmpty()) {
                                    Text("—", color = c.muted, fontSize = 12.sp)
                                }
                                entries.forEach { e ->
                                    val taken = doses.any {
                                        it.scheduleId == e.id &&
                                            it.date == d.toString() &&
                                            it.status == "taken"
                                    }
                                    // The filter above already ensures the id is in `medById`, so
                                    // `orEmpty` only covers a null name.
                                    val name = medById[e.medicationId]?.name.orEmpty()
                                    Text(
                                        name,
                                        color = if (taken) c.primary else c.fg,
                                        fontSize = 12.sp,
                                        textDecoration = if (taken) TextDecoration.LineThrough else null,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The label column is 108dp against 88dp day columns. `ink` true gives the dark corner style with
 * mint text, and false gives the slot-label style.
 */
@Composable
private fun HeaderCell(label: String, ink: Boolean) {
    val c = palette()
    Text(
        label,
        modifier = Modifier
            .width(108.dp)
            .background(if (ink) c.ink else c.surface2)
            .padding(8.dp),
        color = if (ink) c.mint else c.fg,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
