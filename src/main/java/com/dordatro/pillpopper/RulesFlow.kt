package com.dordatro.pillpopper

import com.dordatro.pillpopper.data.InteractionRule

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// Emits the rules of the person whose id the upstream flow produced.
internal suspend fun FlowCollector<List<InteractionRule>>.emitRules(model: PillViewModel, id: Long) {
    emitAll(model.repo.rules(id))
}
