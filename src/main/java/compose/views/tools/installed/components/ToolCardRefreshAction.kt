/*
 * Callable object whose invocation launches a coroutine in the given scope and returns at once.
 */
package compose.views.tools.installed.components

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ToolCardRefreshAction(
    private val scope: CoroutineScope
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The launched coroutine does nothing yet.
        }
    }
}
