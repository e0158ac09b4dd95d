package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.ModelUpdateReason
import kotlinx.coroutines.flow.FlowCollector

class ModelHolderSpecialMap4Collector<T> constructor(
        private val collector: FlowCollector<ModelUpdateReason>
) : FlowCollector<T> {
    // The upstream value is ignored; every element maps to a fixed update reason.
    override suspend fun emit(value: T) {
        // One emit per upstream element, so repeated values are never merged; it suspends until
        // downstream accepts.
        collector.emit(ModelUpdateReason.REMOTE_FEED_UPDATED)
        return Unit
    }
}
