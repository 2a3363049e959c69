package com.dordatro.pillpopper

import com.dordatro.pillpopper.data.ScheduleEntity

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// Emits the schedules of the given profile into the collector.
internal suspend fun PillViewModel.emitSchedules(
    collector: FlowCollector<List<ScheduleEntity>>,
    personId: Long,
) {
    // The personId value is fixed here. Switching profiles requires collecting again.
    collector.emitAll(repo.schedules(personId))
}
