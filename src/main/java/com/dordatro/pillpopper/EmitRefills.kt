package com.dordatro.pillpopper

import com.dordatro.pillpopper.data.RefillHistory

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// Emits the refill events of the given profile into the collector.
internal suspend fun PillViewModel.emitRefills(
    collector: FlowCollector<List<RefillHistory>>,
    ps: Long,
) {
    // Refill lists come only from profile ps, forwarded until completion.
    collector.emitAll(repo.refills(ps))
}
