package com.dordatro.pillpopper.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Stock on hand for one medication of one person. */
@Entity(tableName = "inventory")
data class Inventory(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val medicationId: Long,
    val currentQty: Double,
    val reorderThresh: Double,
    val unitLabel: String,
    val personId: Long = 1L,
)
