package com.dordatro.pillpopper

import com.dordatro.pillpopper.data.Medication

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// Emits the medications of the given profile into the collector.
internal suspend fun PillViewModel.emitMedications(
    collector: FlowCollector<List<Medication>>,
    personId: Long,
) {
    // Bound to personId at call time, so a profile change needs a new collection.
    // emitAll suspends until this flow completes, so code after it waits.
    collector.emitAll(repo.medications(personId))
}
