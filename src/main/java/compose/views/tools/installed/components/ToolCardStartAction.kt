/*
 * Callable object that, when invoked, passes its stored tool entry, OS integration, snackbar
 * manager and feed item to performToolAction inside a coroutine launched in the given scope.
 */
package compose.views.tools.installed.components

import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.manager.SnackbarManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ToolCardStartAction(
    private val scope: CoroutineScope,
    private val tool: ApplicationManagerModelLocalEntryModel,
    private val osIntegration: OSIntegrationManager,
    private val snackbarManager: SnackbarManager,
    private val feedItem: ApplicationManagerModelRemoteFeedItem,
) : () -> Unit {
    override fun invoke() {
        // invoke returns before performToolAction finishes, and the call runs under the scope's
        // dispatcher and is cancelled with that scope.
        scope.launch {
            performToolAction(tool, osIntegration, snackbarManager, feedItem)
        }
    }
}
