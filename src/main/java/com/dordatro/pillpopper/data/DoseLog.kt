package com.dordatro.pillpopper.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** One recorded dose ("taken" or "skipped") of a schedule on a date (yyyy-MM-dd). */
@Entity(tableName = "dose_log")
data class DoseLog(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val scheduleId: Long,
    val medicationId: Long,
    @ColumnInfo(name = "dateIsoUtc") val date: String,
    val timeSlot: String,
    val status: String,
    val units: Double,
    val at: Long,
    val personId: Long = 1L,
)
