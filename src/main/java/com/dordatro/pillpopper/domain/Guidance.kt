/*
 * One interaction note: rule type, summary, paired medicine names and compartment relation.
 */
package com.dordatro.pillpopper.domain

data class Guidance(
    val type: String,
    val summary: String,
    val names: String,
    val where: String,
)
