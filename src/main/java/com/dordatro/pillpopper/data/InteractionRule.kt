package com.dordatro.pillpopper.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A guidance note for two medication name keys; a null personId is shared by everyone. */
@Entity(tableName = "interaction_rules")
data class InteractionRule(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val medAKey: String,
    val medBKey: String,
    val type: String,
    val summary: String,
    val personId: Long?,
    @ColumnInfo(defaultValue = "0") val severity: Int = 0,
)
