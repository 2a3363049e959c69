package com.dordatro.pillpopper

import com.dordatro.pillpopper.data.DoseLog

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// Emits the doses of the person whose id the upstream flow produced.
internal suspend fun FlowCollector<List<DoseLog>>.emitDoses(model: PillViewModel, id: Long) {
    emitAll(model.repo.doses(id))
}
