package com.dordatro.pillpopper

/**
 * Imports CSV into the active profile and reports the outcome (including errors)
 * to the UI.
 */
internal suspend fun PillViewModel.importMedsCsv(
    csv: String,
    replace: Boolean,
    onResult: (String) -> Unit,
) {
    // Any exception becomes a message. trim drops the trailing space when the exception carries no
    // message.
    val message = runCatching { repo.importMedsCsv(personId.value, csv, replace) }
        .fold(onSuccess = { it }, onFailure = { e -> "Import failed. ${e.message ?: ""}".trim() })
    onResult(message)
}
