/*
 * Wraps a Boolean collector so each settings snapshot passes on only its
 * tools.createFileAssociations flag; used with the matching flow class, it acts as a map step.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings
import kotlinx.coroutines.flow.FlowCollector

/**
 * Adapt collector to mapper behavior
 */
internal class MapToCreateFileAssociationsCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<SelfSettings> {
  override suspend fun emit(value: SelfSettings) {
    collector.emit(value.tools.createFileAssociations)
  }
}
