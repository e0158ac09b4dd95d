package navigation

import kotlinx.coroutines.flow.FlowCollector

class PreviousScreenCollector(private val downstream: FlowCollector<Screen?>) : FlowCollector<List<Screen>> {
  override suspend fun emit(value: List<Screen>) {
    // Emits null when the stack holds only the current screen.
    downstream.emit(value.drop(1).firstOrNull())
  }
}
