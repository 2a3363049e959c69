package com.dordatro.pillpopper

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dordatro.pillpopper.alarm.DoseAlarmScheduler
import com.dordatro.pillpopper.ui.PillRoot
import com.dordatro.pillpopper.worker.MaintenanceWorker

/** The start: shows the pill box, re-arms the dose alarms and enqueues the daily check. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { PillRoot() }
        DoseAlarmScheduler.rescheduleAll(this)
        MaintenanceWorker.schedule(this)
        // DoseAlarmReceiver posts nothing on Android 13+ until this permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }
}
