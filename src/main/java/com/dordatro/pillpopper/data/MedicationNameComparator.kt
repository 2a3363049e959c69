/*
 * Sorts medications by name without regard to letter case, by comparing lowercased copies of both
 * names.
 */
package com.dordatro.pillpopper.data

class MedicationNameComparator : Comparator<Medication> {
    override fun compare(a: Medication, b: Medication): Int {
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
