/*
 * Handles a fired dose alarm. It makes sure the "doses" notification channel exists and posts a
 * reminder that opens MainActivity. It then asks DoseAlarmScheduler to arm the next round of
 * alarms, and it does this whether or not the notification could be posted.
 */
package com.dordatro.pillpopper.alarm

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.dordatro.pillpopper.MainActivity
import com.dordatro.pillpopper.R

class DoseAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The scheduler stores the slot label in this extra; if the extra is missing, the text
        // reads "Dose".
        val label = intent.getStringExtra("label") ?: "Dose"
        val manager = context.getSystemService(NotificationManager::class.java)
        if (manager.getNotificationChannel("doses") == null) {
            manager.createNotificationChannel(NotificationChannel("doses", "Dose reminders", NotificationManager.IMPORTANCE_HIGH))
        }
        // On Android 13 and later, posting needs the runtime permission. Without it the
        // notification is skipped, but the alarms are still re-armed so reminders keep recurring.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            DoseAlarmScheduler.rescheduleAll(context); return
        }
        val open = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(context, "doses")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Pill Popper").setContentText("$label compartment is due. Educational reminder only.")
            .setContentIntent(open).setAutoCancel(true).build()
        // Using the label's hash as the id means a later alarm for the same slot replaces its
        // earlier notification instead of adding another.
        manager.notify(label.hashCode(), notification)
        // An exact alarm fires only once, so the next day's alarm for this slot must be set here.
        DoseAlarmScheduler.rescheduleAll(context)
    }
}
