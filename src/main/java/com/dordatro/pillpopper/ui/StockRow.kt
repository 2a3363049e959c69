package com.dordatro.pillpopper.ui

import com.dordatro.pillpopper.data.Inventory
import com.dordatro.pillpopper.data.Medication

/** Stock figures for one med. */
data class StockRow(
    val med: Medication,
    val inv: Inventory?,
    val daily: Double,
    val scheduled: Boolean,
    val days: Int?,
    val low: Boolean,
)
