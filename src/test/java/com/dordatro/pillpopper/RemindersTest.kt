/*
 * Checks the dose alarms and the daily maintenance work as the app's own start sets them up.
 * Alarms are read from the shadow AlarmManager, and each one is identified by the slot extra in
 * its PendingIntent. Notifications are read as their text from the shadow NotificationManager. The
 * receiver test calls DoseAlarmReceiver directly with a captured intent. The work tests either let
 * WorkManager's test driver run the enqueued unique work, or run MaintenanceWorker on its own.
 */
package com.dordatro.pillpopper

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.dordatro.pillpopper.alarm.DoseAlarmReceiver
import com.dordatro.pillpopper.alarm.DoseAlarmScheduler
import com.dordatro.pillpopper.worker.MaintenanceWorker
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** Dose alarms (job 21) and the daily maintenance work (job 22), from the app's real start. */
@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val notices get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TEXT) }

    /**
     * Maps each alarm's slot extra to its trigger time as HH:mm in the default time zone.
     */
    private fun slotTimes() = alarms.associate { alarm ->
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        shadowOf(alarm.operation).savedIntent.getStringExtra("slot") to "%02d:%02d".format(at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE])
    }

    @Test fun theStartSetsOneExactAlarmPerSlotAtTheMemberTimes() {
        // The seven slots and their default times.
        assertEquals(mapOf("morning" to "06:30", "breakfast" to "08:00", "midMorning" to "10:00", "lunch" to "12:30",
            "midAfternoon" to "15:00", "dinner" to "18:30", "evening" to "21:00"), slotTimes())
    }

    @Test fun theReceiverPostsTheDueCompartmentAndSetsTheNextAlarms() {
        // Notifications are posted only with this permission on newer API levels.
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The lunch intent is captured before cancelling, so the receiver's rescheduling is seen
        // starting from no alarms.
        val lunch = shadowOf(alarms.single { shadowOf(it.operation).savedIntent.getStringExtra("slot") == "lunch" }.operation).savedIntent
        DoseAlarmScheduler.cancelAll(app)
        assertTrue(alarms.isEmpty())

        DoseAlarmReceiver().onReceive(app, lunch)
        assertEquals(listOf("Lunch compartment is due. Educational reminder only."), notices)
        assertEquals(R.drawable.ic_launcher_foreground, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().smallIcon.resId)
        // The receiver re-arms all seven slots, not only lunch.
        assertEquals(7, alarms.size)
    }

    @Test fun theDailyWorkEnqueuedAtStartNotifiesLowStockAndABackupOlderThan30Days() {
        rule.until { runBlocking { dao.medicationList().size } == 17 }
        runBlocking { repo.loadSample(repo.medications(dao.personList().single().id).first()) }
        // Last export 31 days back, past the 30-day mark the notice names; commit writes it
        // synchronously.
        app.getSharedPreferences("pill_popper", 0).edit().putLong("lastExport", System.currentTimeMillis() - 31L * 24 * 3600 * 1000).commit()

        // The app's start enqueued this unique periodic work, and it stays ENQUEUED until the
        // driver marks its period met.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("pill-maintenance").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // With FreshApp's synchronous executor, meeting the period delay runs the worker right
        // away.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(work.id)
        rule.until { notices.size == 2 }
        // In the sample week Melatonin is the only low item, so the worker posts exactly two
        // notices.
        assertEquals(setOf("Low stock: Melatonin", "It has been over 30 days since a backup."), notices.toSet())
    }

    @Test fun theWorkPostsNothingWithoutLowStockOrAnyBackupRecorded() {
        rule.until { runBlocking { dao.medicationList().size } == 17 }
        // With no sample week and no lastExport stored, the worker succeeds and posts nothing.
        val result = runBlocking { TestListenableWorkerBuilder<MaintenanceWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertTrue(notices.isEmpty())
    }
}
