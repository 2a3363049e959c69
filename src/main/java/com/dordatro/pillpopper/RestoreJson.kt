package com.dordatro.pillpopper

import androidx.core.content.edit

import com.dordatro.pillpopper.alarm.DoseAlarmScheduler

/**
 * Restores from backup JSON. On failure nothing is replaced; valid input
 * replaces the device's data, then re-points the active profile and re-arms alarms.
 */
internal suspend fun PillViewModel.restoreJson(
    json: String,
    onResult: (String) -> Unit,
) {
    // On failure this returns before prefs or the active profile are touched.
    val imported = runCatching { repo.importJson(json) }
    if (imported.isFailure) {
        val msg = imported.exceptionOrNull()?.message ?: ""
        onResult("Restore failed. Nothing was replaced. $msg".trim())
        return
    }
    val count = imported.getOrThrow()

    // Rehydrate per-profile mute cache and re-point the active profile, since
    // the old profile id may no longer exist after a wipe/replace.
    val people = repo.peopleNow()
    // Writes a muted_<id> flag for every restored profile.
    prefs.edit {
        people.forEach { p ->
            putBoolean("muted_${p.id}", p.notificationsMuted)
        }
    }

    val currentId = personId.value
    // Keep the current profile if it still exists, else use the first one, else 1L when none
    // remain.
    val targetId = people.firstOrNull { it.id == currentId }?.id
        ?: people.firstOrNull()?.id
        ?: 1L
    if (targetId != currentId) {
        selectPerson(targetId)
    } else {
        // Same profile id, but its contents were replaced: re-arm alarms.
        DoseAlarmScheduler.rescheduleAll(getApplication())
    }

    onResult("Restored $count medications. Previous on-device data was replaced.")
}
