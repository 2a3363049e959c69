package com.dordatro.pillpopper.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Data controls: a clear of the schedule + dose log, and a full reset
 *  that takes a second (armed) tap to confirm. */
internal class MoreScreenResetButtons(
    private val onClear: () -> Unit, private val onReset: () -> Unit,
    private val resetArmed: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        SurfaceButton("Clear schedule and dose log", onClick = onClear)
        // Two-tap flow: the first tap only arms, and the erase runs only from the armed button.
        if (resetArmed.value) {
            WarnButton(
                "Erase everything on this device",
                onClick = remember(onReset) {
                    {
                        // Disarm before calling onReset, so the next render shows the plain reset
                        // button rather than a still-armed one.
                        resetArmed.value = false
                        onReset()
                    }
                },
            )
        } else {
            // Arm first, confirm second.
            WarnButton(
                "Reset app data",
                onClick = remember { { resetArmed.value = true } },
            )
        }
    }
}
