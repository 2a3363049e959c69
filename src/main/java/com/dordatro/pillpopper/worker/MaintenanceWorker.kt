/*
 * Runs as a daily background job that reads every schedule, inventory row and medication from the
 * database. It posts a notification naming active medications that lowStock flags, then a second
 * one when the stored last export time is over thirty days old. Scheduling uses a fixed unique
 * name, and the channel is created on first post.
 */
package com.dordatro.pillpopper.worker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.dordatro.pillpopper.R
import com.dordatro.pillpopper.data.AppDatabase
import com.dordatro.pillpopper.domain.lowStock
import java.util.concurrent.TimeUnit

/** Daily low-stock check plus a backup reminder when the last export is more than 30 days old. */
class MaintenanceWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val dao = AppDatabase.get(applicationContext).pill()
        val schedules = dao.scheduleList()
        val inventory = dao.inventoryList()
        val medications = dao.medicationList()

        val low = medications
            .filter { med ->
                val stock = inventory.firstOrNull { it.medicationId == med.id } ?: return@filter false
                // The second argument is true when the medication has at least one schedule.
                med.isActive && lowStock(stock, schedules.any { it.medicationId == med.id })
            }
            .map { it.name }
        // The fixed id 42 makes each run replace the earlier low-stock notification instead of
        // adding another.
        if (low.isNotEmpty()) notify(applicationContext, "Low stock: ${low.joinToString()}", 42)

        val prefs = applicationContext.getSharedPreferences("pill_popper", Context.MODE_PRIVATE)
        val lastExport = prefs.getLong("lastExport", 0L)
        // This is 2,592,000,000 ms, more than Int's 2,147,483,647, so the 30L literal keeps the
        // product in Long.
        val monthMillis = 30L * 24 * 60 * 60 * 1000
        // The 0L default means no export was recorded, so no reminder is posted.
        if (lastExport > 0 && System.currentTimeMillis() - lastExport > monthMillis) {
            notify(applicationContext, "It has been over 30 days since a backup.", 43)
        }
        return Result.success()
    }

    companion object {
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<MaintenanceWorker>(1, TimeUnit.DAYS).build()
            // KEEP leaves an already queued job untouched, so repeated calls do not restart its
            // period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "pill-maintenance", ExistingPeriodicWorkPolicy.KEEP, request
            )
        }

        private fun notify(context: Context, text: String, id: Int) {
            val manager = context.getSystemService(NotificationManager::class.java)
            // Both notifications share the "stock" channel, created only when it does not exist
            // yet.
            if (manager.getNotificationChannel("stock") == null) {
                manager.createNotificationChannel(NotificationChannel("stock", "Stock checks", NotificationManager.IMPORTANCE_DEFAULT))
            }
            val notification = NotificationCompat.Builder(context, "stock")
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle("Pill Popper")
                .setContentText(text)
                .build()
            manager.notify(id, notification)
        }
    }
}
