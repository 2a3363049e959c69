/*
 * Room entity for the people table, with one row per person. An id of 0 lets Room assign the key
 * on insert, and every field except name has a default.
 */
package com.dordatro.pillpopper.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "people")
data class Person(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val name: String,
    val dateOfBirth: String = "",
    val height: String = "",
    val weight: String = "",
    val allergies: String = "",
    val notes: String = "",
    val caregiverName: String = "",
    val caregiverPhone: String = "",
    val caregiverEmail: String = "",
    val notificationsMuted: Boolean = false
)
