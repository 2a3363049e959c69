/*
 * Renders two buttons for the medication CSV: one starts the CSV export launcher with a fixed file
 * name, the other opens the import picker. Each click lambda is remembered per launcher, so
 * recomposition keeps the same lambda until that launcher changes.
 */
package com.dordatro.pillpopper.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** The meds CSV export + import buttons. */
internal class MoreScreenCsvButtons(
    private val csvExporter: ManagedActivityResultLauncher<String, Uri?>,
    private val csvImporter: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // The export launcher receives a fixed name string, so every export offers the same
        // default name.
        SurfaceButton(
            "Export meds CSV", onClick = remember(csvExporter) {
                { csvExporter.launch("pill-popper-meds.csv") }
            },
        )
        SurfaceButton(
            "Import meds CSV", onClick = remember(csvImporter) {
                {
                    // Several CSV-style MIME types are listed so the picker can match the file
                    // however it is typed.
                    csvImporter.launch(arrayOf(
                        "text/csv", "text/comma-separated-values",
                        "text/*", "application/vnd.ms-excel"))
                }
            },
        )
    }
}
