package navigation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each stack to the entry below the head, if any.
 */
class PreviousScreenFlow(private val upstream: Flow<List<Screen>>) : Flow<Screen?> {
  override suspend fun collect(collector: FlowCollector<Screen?>) {
    upstream.collect(PreviousScreenCollector(collector))
  }
}
