/*
 * Renders the backup export and restore buttons into a flow row, each launching its own
 * activity-result launcher. Export is enabled only when encryption is off or the passphrase has at
 * least four characters. Both values are read from MutableState, so editing either recomposes the
 * button's enabled state.
 */
package com.dordatro.pillpopper.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Backup export / restore buttons; the passphrase gates an encrypted export. */
internal class MoreScreenBackupButtons(
    private val exporter: ManagedActivityResultLauncher<String, Uri?>,
    private val importer: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val encrypt: MutableState<Boolean>, private val pass: MutableState<String>,
) {
    /**
     * Example: encrypt on with pass "abc" gives length 3 < 4, so export stays disabled until a
     * fourth character is typed.
     */
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // Encrypted exports need a passphrase; unencrypted needs none.
        val enabled = !encrypt.value || pass.value.length >= 4
        // remember keyed on exporter reuses one click lambda across recompositions until a
        // different launcher is passed in.
        PrimaryButton(
            "Export backup", enabled = enabled,
            onClick = remember(exporter) {
                { exporter.launch("pill-popper-backup.json") }
            },
        )
        // Restore is never gated by the passphrase, and the picker accepts JSON or any text type.
        SurfaceButton(
            "Choose file to restore", onClick = remember(importer) {
                { importer.launch(arrayOf("application/json", "text/*")) }
            },
        )
    }
}
