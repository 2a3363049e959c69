/*
 * Renders one chip per entry in forms and keeps the chosen string in the caller's form state.
 */
package com.dordatro.pillpopper.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The dosage-form choice chips. */
private class FormChoiceContent(
    private val form: MutableState<String>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // A stored value that is absent from forms selects no chip.
        forms.forEach { f -> ChoiceChip(f, form.value == f, { form.value = f }) }
    }
}
