/*
 * Runs UpdateApplicationAction for the entry in a coroutine launched on applicationManager. That
 * coroutine's own scope is handed to the action.
 */
package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import kotlinx.coroutines.launch

/** Starts the update of a listed tool on the application manager's scope, so it outlives the row. */
internal class ToolUpdateAction(
    private val applicationManager: ApplicationManager,
    private val entry: ApplicationManagerModelLocalEntryModel,
) : () -> Unit {
    override fun invoke() {
        // this is the scope of the coroutine just launched, not of the caller.
        applicationManager.launch { UpdateApplicationAction(applicationManager, entry)(this) }
    }
}
