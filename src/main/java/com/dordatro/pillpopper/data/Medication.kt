/*
 * Room entity for the medications table, one row per medication, with an optional store link and
 * an owning person.
 */
package com.dordatro.pillpopper.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room generate the key on insert.
 */
@Entity(tableName = "medications")
data class Medication(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val brand: String,
    val dosage: String,
    val form: String,
    val notes: String,
    val isActive: Boolean,
    val storeId: Long? = null,
    /** Which person this medication belongs to. */
    val personId: Long = 1,
)
