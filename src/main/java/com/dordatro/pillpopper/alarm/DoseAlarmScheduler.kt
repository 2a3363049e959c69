/*
 * Arms one exact wake-up alarm per dose slot for the current person, using that person's saved
 * times or the built-in defaults. When reminders are off or muted, it cancels them all instead.
 * Each slot's PendingIntent uses its SLOTS index as the request code. That lets rescheduling
 * replace the earlier alarms and lets cancelAll find them. DoseAlarmReceiver calls rescheduleAll
 * after every alarm so each slot rolls on to its next day.
 */
package com.dordatro.pillpopper.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.dordatro.pillpopper.domain.SLOTS
import java.util.Calendar

object DoseAlarmScheduler {
    // Default hour and minute for each slot, in SLOTS order.
    private val defaults = listOf(6 to 30, 8 to 0, 10 to 0, 12 to 30, 15 to 0, 18 to 30, 21 to 0)
    fun rescheduleAll(context: Context) {
        val prefs = context.getSharedPreferences("pill_popper", Context.MODE_PRIVATE)
        val id = prefs.getLong("person", 1L)
        // The per-person reminders flag falls back to the global flag, which defaults to true; a
        // muted person also has every alarm cancelled.
        if (!prefs.getBoolean("reminders_$id", prefs.getBoolean("reminders", true)) || prefs.getBoolean("muted_$id", false)) {
            cancelAll(context); return
        }
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        // Without exact-alarm permission on Android 12 and later, this returns without setting
        // anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) return
        // The defaults list needs an entry for every SLOTS index. For example, person 2 with no
        // saved keys gets 8:00 at index 1.
        SLOTS.forEachIndexed { index, slot ->
            val (defaultHour, defaultMinute) = defaults[index]
            // Person 1 falls back to the keys without a person id.
            val hour = when {
                prefs.contains("hour_${id}_${slot.id}") -> prefs.getInt("hour_${id}_${slot.id}", defaultHour)
                id == 1L -> prefs.getInt("hour_${slot.id}", defaultHour)
                else -> defaultHour
            }
            val minute = when {
                prefs.contains("minute_${id}_${slot.id}") -> prefs.getInt("minute_${id}_${slot.id}", defaultMinute)
                id == 1L -> prefs.getInt("minute_${slot.id}", defaultMinute)
                else -> defaultMinute
            }
            val pending = pending(context, index)
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next(hour, minute), pending)
        }
    }
    fun cancelAll(context: Context) { val am = context.getSystemService(AlarmManager::class.java) ?: return; SLOTS.indices.forEach { am.cancel(pending(context, it)) } }
    private fun pending(context: Context, index: Int): PendingIntent {
        val slot = SLOTS[index]
        val intent = Intent(context, DoseAlarmReceiver::class.java).putExtra("slot", slot.id).putExtra("label", slot.label)
        // The index as request code keeps each slot's alarm separate, and FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing one.
        return PendingIntent.getBroadcast(context, index, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
    /**
     * Picks today at hour:minute with zero seconds, or tomorrow if that moment is not after now.
     * At 9:15, 8:00 gives tomorrow 8:00 and 10:00 gives today 10:00.
     */
    private fun next(hour: Int, minute: Int): Long { val cal = Calendar.getInstance().apply { set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute) }; if (cal.timeInMillis <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_MONTH, 1); return cal.timeInMillis }
}
