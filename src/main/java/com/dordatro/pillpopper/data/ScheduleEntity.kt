package com.dordatro.pillpopper.data

/**
 * units is a Double, so fractional amounts such as 0.5 fit.
 */
data class ScheduleEntity(
    val id: Long = 0L,
    val medicationId: Long,
    val dayOfWeek: Int,
    val timeSlot: String,
    val units: Double
)
