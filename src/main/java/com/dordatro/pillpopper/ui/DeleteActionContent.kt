/*
 * Offers the delete confirmation row: one button runs the supplied delete callback, and the other
 * clears the shared confirm flag.
 */
package com.dordatro.pillpopper.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Confirm or cancel the permanent delete. */
private class DeleteActionContent(
    private val onDelete: () -> Unit,
    private val confirm: MutableState<Boolean>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        WarnButton("Delete permanently", onClick = onDelete)
        // Nothing is deleted here; only the flag changes.
        SurfaceButton("Keep") { confirm.value = false }
    }
}
