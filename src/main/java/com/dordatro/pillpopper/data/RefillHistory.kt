/*
 * Room entity for the refills table, recording one refill of a medication with its quantity, date,
 * note and an optional store id.
 */
package com.dordatro.pillpopper.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * refillDate is stored in a column named dateMs, and personId defaults to 1 when it is not given.
 */
@Entity(tableName = "refills")
data class RefillHistory(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val medicationId: Long,
    val storeId: Long?,
    val refillQty: Double,
    @ColumnInfo(name = "dateMs") val refillDate: String,
    val note: String,
    val personId: Long = 1L,
)
