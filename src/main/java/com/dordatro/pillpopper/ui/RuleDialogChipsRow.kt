/*
 * Two chips share one string state, and each chip selects itself by writing its own fixed key.
 */
package com.dordatro.pillpopper.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Conflict / Beneficial synergy type picker. */
class RuleDialogChipsRow(private val type: MutableState<String>) {
    @Composable
    fun FlowRowScope.Content() {
        // Any value other than these two keys leaves both chips unselected.
        ChoiceChip("Potential conflict", type.value == "conflict", onClick = { type.value = "conflict" })
        ChoiceChip("Beneficial synergy", type.value == "synergy", onClick = { type.value = "synergy" })
    }
}
