/*
 * Maps a flow of screen stacks to their heads by wrapping each collector in
 * CurrentScreenCollector.
 */
package navigation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CurrentScreenFlow(private val upstream: Flow<List<Screen>>) : Flow<Screen> {
  override suspend fun collect(collector: FlowCollector<Screen>) {
    upstream.collect(CurrentScreenCollector(collector))
  }
}
