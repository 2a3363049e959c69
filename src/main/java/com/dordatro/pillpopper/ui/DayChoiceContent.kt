/*
 * Renders one chip per day label and keeps the chosen day as an index in the caller-owned day
 * state.
 */
package com.dordatro.pillpopper.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.dordatro.pillpopper.domain.DAY_LABELS

/** The day choice chips. */
private class DayChoiceContent(
    private val day: MutableIntState,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // The list position i is the stored value, so the label order sets each day's index.
        DAY_LABELS.forEachIndexed { i, d ->
            ChoiceChip(d, day.intValue == i, { day.intValue = i })
        }
    }
}
