package com.dordatro.pillpopper.data

/**
 * Unless personId is passed, a store is given personId 1.
 */
data class Store(
    val id: Long = 0L,
    val name: String,
    val address: String,
    val phone: String,
    val websiteUrl: String,
    val purchaseLink: String,
    val personId: Long = 1L
)
