package com.dordatro.pillpopper.data

/** One exported medication: its meds-table fields plus optional supply fields. */
data class MedCsvRow(
    val name: String,
    val brand: String,
    val dosage: String,
    val form: String,
    val notes: String,
    val active: Boolean,
    val store: String,
    val onHand: Double,
    val reorderAt: Double,
    val unit: String,
)
