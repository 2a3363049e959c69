package com.dordatro.pillpopper

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// Emits the doses of the person whose id the upstream flow produced.
internal suspend fun FlowCollector<Any?>.emitDoses(model: PillViewModel, id: Any?) {
    // Int and Long ids both widen to Long. A null id fails the cast.
    emitAll(model.repo.doses((id as Number).toLong()))
}
