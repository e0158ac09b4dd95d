/*
 * Passes each emitted screen stack's head, the current screen, downstream; empty lists throw.
 */
package navigation

import kotlinx.coroutines.flow.FlowCollector

class CurrentScreenCollector(private val downstream: FlowCollector<Screen>) : FlowCollector<List<Screen>> {
  override suspend fun emit(value: List<Screen>) {
    downstream.emit(value.first())
  }
}
