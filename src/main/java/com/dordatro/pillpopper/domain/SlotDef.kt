/*
 * Describes one dose compartment: its stable id, display label and short hint.
 */
package com.dordatro.pillpopper.domain

data class SlotDef(val id: String, val label: String, val hint: String)
