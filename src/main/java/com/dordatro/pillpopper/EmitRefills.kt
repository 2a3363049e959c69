package com.dordatro.pillpopper

import com.dordatro.pillpopper.data.RefillHistory

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// Emits the refill events of the given profile into the collector.
internal suspend fun PillViewModel.emitRefills(
    collector: FlowCollector<List<RefillHistory>>,
    personId: Long,
) {
    // Refill lists come only from that person, forwarded until completion.
    collector.emitAll(repo.refills(personId))
}
