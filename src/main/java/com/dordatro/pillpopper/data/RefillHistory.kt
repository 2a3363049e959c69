package com.dordatro.pillpopper.data

/**
 * storeId may be null, so a refill needs no store.
 */
data class RefillHistory(
    val id: Long = 0L,
    val medicationId: Long,
    val storeId: Long?,
    val refillQty: Double,
    val refillDate: String,
    val note: String
)
