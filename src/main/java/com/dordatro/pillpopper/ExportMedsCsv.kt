package com.dordatro.pillpopper

/** Builds CSV text for the active profile only. */
internal suspend fun PillViewModel.exportMedsCsv(onReady: (String) -> Unit) {
    // The profile is read once, so switching mid-export won't change the output.
    onReady(repo.exportMedsCsv(personId.value))
}
