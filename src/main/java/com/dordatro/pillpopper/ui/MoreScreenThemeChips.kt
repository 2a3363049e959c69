/*
 * Renders three theme chips and marks as selected the one whose key equals the current theme. A
 * click only calls onTheme with that key, so the selection changes only once the caller passes the
 * new theme back.
 */
package com.dordatro.pillpopper.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** The Light / Dark / Match-device theme chips. */
internal class MoreScreenThemeChips(
    private val theme: String, private val onTheme: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // If theme is none of "light", "dark" or "system", no chip shows as selected.
        ChoiceChip(
            "Light", theme == "light",
            onClick = remember(onTheme) { { onTheme("light") } },
        )
        ChoiceChip(
            "Dark", theme == "dark",
            onClick = remember(onTheme) { { onTheme("dark") } },
        )
        ChoiceChip(
            "Match device", theme == "system",
            onClick = remember(onTheme) { { onTheme("system") } },
        )
    }
}
