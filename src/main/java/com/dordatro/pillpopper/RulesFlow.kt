package com.dordatro.pillpopper

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// Emits the rules of the person whose id the upstream flow produced.
internal suspend fun FlowCollector<Any?>.emitRules(model: PillViewModel, id: Any?) {
    // The id must be a Number. Null or any other type throws ClassCastException here.
    emitAll(model.repo.rules((id as Number).toLong()))
}
