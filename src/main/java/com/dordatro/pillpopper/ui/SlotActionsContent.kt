/*
 * Offers two buttons that place the existing medication into a dose slot, reading the shared day,
 * slot and units states only when a button is clicked.
 */
package com.dordatro.pillpopper.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dordatro.pillpopper.data.Medication

/** Place the drug into the chosen slot, once or every day. */
private class SlotActionsContent(
    private val onPlace: (Long?, Int, String, Double) -> Unit,
    private val existing: Medication,
    private val units: MutableState<String>,
    private val onEveryDay: (Long?, String, Double) -> Unit,
    private val day: MutableIntState,
    private val slot: MutableState<String>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        SurfaceButton("Add this slot") {
            // Units that don't parse, such as empty text or "1,5", fall back to 1.0, while "0.5"
            // is passed on as 0.5.
            onPlace(
                existing.id,
                day.intValue,
                slot.value,
                units.value.toDoubleOrNull() ?: 1.0,
            )
        }
        SurfaceButton("Every day, this slot") {
            // This uses the same units fallback, but the day state is not passed to this callback.
            onEveryDay(existing.id, slot.value, units.value.toDoubleOrNull() ?: 1.0)
        }
    }
}
