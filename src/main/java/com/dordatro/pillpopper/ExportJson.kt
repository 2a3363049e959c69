package com.dordatro.pillpopper

/**
 * Exports all stored data as JSON and hands the text to [onReady].
 */
internal suspend fun PillViewModel.exportJson(onReady: (String) -> Unit) {
    // The full backup text is built before the callback runs.
    onReady(repo.exportJson())
}
