package com.dordatro.pillpopper

import com.dordatro.pillpopper.data.Inventory

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// Emits the inventory of the given profile into the collector.
internal suspend fun PillViewModel.emitInventory(
    collector: FlowCollector<List<Inventory>>,
    personId: Long,
) {
    // emitAll forwards every inventory list until the repository flow ends.
    collector.emitAll(repo.inventory(personId))
}
