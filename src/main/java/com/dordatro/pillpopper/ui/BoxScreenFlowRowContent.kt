/*
 * Draws parts of a FlowRow for a pill schedule screen: a sample-week notice with a button that
 * clears the schedule, and one scheduled dose with its details and buttons to record or undo it.
 * All data and callbacks come in through the constructor. Content and invoke draw into a
 * FlowRowScope that the caller supplies and only report taps through the callbacks. Recording and
 * undo both pass the selected date as LocalDate.toString(), an ISO yyyy-MM-dd string. Whether the
 * dose shows its two buttons or a status pill depends only on whether log is null.
 */
package com.dordatro.pillpopper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dordatro.pillpopper.data.DoseLog
import com.dordatro.pillpopper.data.Inventory
import com.dordatro.pillpopper.data.Medication
import com.dordatro.pillpopper.data.ScheduleEntity

import java.time.LocalDate

/**
 * The sample-week notice with its clear button, and one scheduled dose for the selected date
 * inside a FlowRow, with recording or undo actions depending on whether a log exists.
 */
class BoxScreenFlowRowContent(
    private val onEdit: (Long) -> Unit,
    private val med: Medication,
    private val log: DoseLog?,
    private val onMark: (ScheduleEntity, String, String) -> Unit,
    private val row: ScheduleEntity,
    private val selected: LocalDate,
    private val colors: Palette,
    private val onUndo: (Long?, String) -> Unit,
    private val inv: Inventory?,
    private val onClear: () -> Unit,
) {
    /**
     * Uses only colors and onClear; weight(1f) lets the notice fill the free width of its FlowRow
     * line, so the button sits at the end.
     */
    @Composable
    fun FlowRowScope.Content() {
        Text(
            text = "Sample week is in the box — thyroid, vitamins, iron, and calcium. Swap in your own list when you are ready.",
            modifier = Modifier.weight(1f),
            color = colors.fg,
            fontSize = 14.sp,
        )
        SurfaceButton(
            text = "Clear schedule",
            onClick = onClear,
        )
    }


    @Composable
    fun invoke(flowRowScope: FlowRowScope) {

        // Making the scope the receiver is what brings Modifier.weight into reach for the Column
        // below.
        with(flowRowScope) {


            Capsule()
            // Tapping the name and details passes med.id to onEdit.
            Column(Modifier

                .weight(1f)
                .clickable { onEdit(med.id) }) {
                Text(med.name, color = colors.fg, fontWeight = FontWeight.SemiBold)
                // Joins the non-null parts with " · ": the dosage, or the form when the dosage is
                // blank; the amount per dose only when row.units is not 1.0; then the stock left,
                // which shows 0.0 and "units" when inv is null.
                Text(
                    listOfNotNull(
                        med.dosage.ifBlank { med.form },
                        if (row.units != 1.0) "${trimQty(row.units)} ${inv?.unitLabel ?: "units"}" else null,
                        "${trimQty(inv?.currentQty ?: 0.0)} ${inv?.unitLabel ?: "units"} left"
                    ).joinToString(" · "),
                    color = colors.muted, fontSize = 13.sp
                )
            }


            // A null log means nothing is recorded for this date, so both buttons call onMark with
            // the row, the date string and the status "taken" or "skipped".
            if (log == null) {
                PrimaryButton(
                    "Taken",
                    onClick = { onMark(row, selected.toString(), "taken") }
                )
                SurfaceButton(
                    "Skip",
                    onClick = { onMark(row, selected.toString(), "skipped") }
                )
            } else {
                // Any status other than "taken" is shown as Skipped, with the border and muted
                // colors.
                val taken = log.status == "taken"
                Text(
                    if (taken) "Taken" else "Skipped",
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(if (taken) colors.primary else colors.border)
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    color = if (taken) colors.onPrimary else colors.muted,
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                )
                // Used as the icon's content description, so accessibility services hear which
                // medication is undone, while the visible text only says Undo.
                val label = "Undo ${med.name}"
                // The whole row is the tap target, and it passes row.id and the date string to
                // onUndo.
                Row(
                    Modifier
                        .clickable { onUndo(row.id, selected.toString()) }
                        .padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Icon(
                        Icons.Outlined.Undo, label,
                        modifier = Modifier.size(16.dp), tint = colors.fg
                    )
                    Text(
                        "Undo", color = colors.fg, fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}
