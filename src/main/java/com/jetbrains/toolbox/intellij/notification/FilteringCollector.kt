/*
 * Wraps a FlowCollector and drops every progress event whose state is not finished. Events that
 * are finished pass on unchanged.
 */
package com.jetbrains.toolbox.intellij.notification

import com.jetbrains.toolbox.ActionProgress
import kotlinx.coroutines.flow.FlowCollector

/**
 * Pending actions report each progress when it starts and when it finishes; only the finished
 * ones reach [downstream].
 */
internal class FilteringCollector(private val downstream: FlowCollector<ActionProgress>) : FlowCollector<ActionProgress> {
  override suspend fun emit(value: ActionProgress) {
    // The state is read at the moment of emit, so an event that finishes later is not sent again
    // through this call.
    if (value.state.value.isFinished) downstream.emit(value)
  }
}
