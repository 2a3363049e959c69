/*
 * Room entity for the stores table, holding a store's contact details and web links, with personId
 * defaulting to 1.
 */
package com.dordatro.pillpopper.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "stores")
data class Store(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val name: String,
    val address: String,
    val phone: String,
    val websiteUrl: String,
    val purchaseLink: String,
    val personId: Long = 1L
)
