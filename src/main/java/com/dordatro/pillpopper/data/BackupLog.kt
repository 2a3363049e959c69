package com.dordatro.pillpopper.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One finished backup export or restore. */
@Entity(tableName = "backup_log")
data class BackupLog(
    @PrimaryKey(autoGenerate = true) val id: Long,
    val at: Long,
    val uri: String,
    val status: String,
    val encrypted: Boolean,
)
