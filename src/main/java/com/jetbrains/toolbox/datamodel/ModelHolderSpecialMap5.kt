/*
 * Turns each source element, whatever its value, into one CHANNEL_SETTINGS_UPDATED reason, so
 * downstream sees exactly as many emissions as the source.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.ModelUpdateReason
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ModelHolderSpecialMap5 constructor(
        private val source: Flow<*>
) : Flow<ModelUpdateReason> {
    override suspend fun collect(collector: FlowCollector<ModelUpdateReason>) {
        return source.collect(ModelHolderSpecialMap5Collector(collector))
    }
}
