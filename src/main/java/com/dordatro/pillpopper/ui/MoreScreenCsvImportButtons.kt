/*
 * Renders the merge and replace buttons that apply staged CSV text through onImportMeds. The
 * Boolean flag is false for merge and true for replace. The result string always becomes
 * csvMessage, while csvText is cleared only on success.
 */
package com.dordatro.pillpopper.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** The merge / replace apply buttons inside the meds CSV import panel. */
internal class MoreScreenCsvImportButtons(
    private val onImportMeds: (String, Boolean, (String) -> Unit) -> Unit,
    private val csvText: MutableState<String?>, private val csvMessage: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        PrimaryButton(
            "Merge — skip matches", onClick = remember(onImportMeds) {
                {
                    // With no staged text (csvText null), the click does nothing.
                    csvText.value?.let { text ->
                        onImportMeds(text, false) { r ->
                            csvMessage.value = r
                            // A result starting with "Import failed" keeps the staged text, so the
                            // user can retry or switch mode without picking the file again.
                            if (!r.startsWith("Import failed")) csvText.value = null
                        }
                    }
                }
            },
        )
        // Same flow as merge, but passes true so existing medications are replaced.
        WarnButton(
            "Replace medications",
            onClick = remember(onImportMeds) {
                {
                    csvText.value?.let { text ->
                        onImportMeds(text, true) { r ->
                            csvMessage.value = r
                            if (!r.startsWith("Import failed")) csvText.value = null
                        }
                    }
                }
            },
        )
    }
}
