/*
 * Wraps an upstream flow of action progress so that every collection passes items through a
 * FilteringCollector around the caller's collector.
 */
package com.jetbrains.toolbox.intellij.notification

import com.jetbrains.toolbox.ActionProgress

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Passes upstream progress items through a filtering collector.
internal class FilteredFlow(private val upstream: Flow<ActionProgress>) : Flow<ActionProgress> {
  override suspend fun collect(collector: FlowCollector<ActionProgress>) {
    // Each collect call subscribes to upstream anew; no state is kept between collections.
    upstream.collect(FilteringCollector(collector))
  }
}
