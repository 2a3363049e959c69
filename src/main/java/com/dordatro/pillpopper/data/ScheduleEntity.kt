/*
 * Room entity for the schedules table, holding one planned dose: a medication, a day of week, a
 * time slot and a number of units.
 */
package com.dordatro.pillpopper.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * timeSlot is stored in the column slot, and time defaults to empty both in Kotlin and in the
 * table schema.
 */
@Entity(tableName = "schedules")
data class ScheduleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val medicationId: Long,
    val dayOfWeek: Int,
    @ColumnInfo(name = "slot") val timeSlot: String,
    val units: Double,
    val personId: Long = 1L,
    @ColumnInfo(defaultValue = "") val time: String = "",
)
