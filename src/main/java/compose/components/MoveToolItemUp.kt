/*
 * Function object for the move-up shortcut: calling it passes its list, filter flag, scope, mutex
 * and selection states to moveToolItemTo with a delta of -1. It holds the list it was constructed
 * with, so every call works on that list.
 */
package compose.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Moves the selected tool item one place toward the start of the list; filtering state is
 * forwarded to moveToolItemTo.
 */
internal class MoveToolItemUp(
    private val installedTools: List<ToolItem>,
    private val listIsFiltered: Boolean,
    private val scope: CoroutineScope,
    private val selectionMutex: Mutex,
    private val selectedIndex: MutableState<Int>,
    private val applicationManager: ApplicationManager,
    private val selectedKey: MutableState<ApplicationIdAndChannel?>
): Function0<Unit> {
    /**
     * The shift is relative, so repeated invocations keep moving the item up by one.
     */
    override fun invoke() {
        // installedTools is passed as items, the only argument whose name changes on the way
        // through.
        moveToolItemTo(
            listIsFiltered = this.listIsFiltered,
            scope = this.scope,
            selectionMutex = this.selectionMutex,
            selectedIndex = this.selectedIndex,
            applicationManager = this.applicationManager,
            selectedKey = this.selectedKey,
            items = this.installedTools,
            delta = -1,
        )
    }
}
