/*
 * Presents a settings flow as a Boolean flow: collecting it collects the source through the
 * adapting collector, one flag per settings value, with no deduplication.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Adapt flow to mapper behavior
 */
internal class MapToCreateFileAssociationsFlow(private val source: Flow<SelfSettings>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    source.collect(MapToCreateFileAssociationsCollector(collector))
  }
}
