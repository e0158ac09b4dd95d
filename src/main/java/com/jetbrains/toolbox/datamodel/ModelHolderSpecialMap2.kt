package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.ModelUpdateReason
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ModelHolderSpecialMap2 constructor(
        private val source: Flow<*>
) : Flow<ModelUpdateReason> {
    override suspend fun collect(collector: FlowCollector<ModelUpdateReason>) {
        // Each collect subscribes to source anew; how elements become update reasons is decided in
        // ModelHolderSpecialMap3Collector, which yields LOCAL_FEED_UPDATED.
        return source.collect(ModelHolderSpecialMap3Collector(collector))
    }
}
