/*
 * Renders one chip per entry in SLOTS, showing each label but storing its id in the caller-owned
 * slot state.
 */
package com.dordatro.pillpopper.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dordatro.pillpopper.domain.SLOTS

/** The slot choice chips. */
private class SlotChoiceContent(
    private val slot: MutableState<String>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // Selection compares ids, not labels.
        SLOTS.forEach { s -> ChoiceChip(s.label, slot.value == s.id, { slot.value = s.id }) }
    }
}
