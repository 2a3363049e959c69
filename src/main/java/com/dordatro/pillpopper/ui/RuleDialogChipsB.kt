/*
 * Draws one chip per medication for slot B and marks as selected each chip whose name equals
 * `b.value`. Tapping a chip writes that medication's name into the caller-shared `b`.
 */
package com.dordatro.pillpopper.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dordatro.pillpopper.data.Medication

/** Medication picker chips for rule dialog slot B. */
@Composable
fun FlowRowScope.RuleDialogChipsB(
    meds: List<Medication>,
    b: MutableState<String>,
) {
    for (m in meds) {
        ChoiceChip(m.name, b.value == m.name,
            onClick = remember(m) { { b.value = m.name } })
    }
}
