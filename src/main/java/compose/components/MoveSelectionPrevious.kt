/*
 * Moves the selection one item back by handing moveSelectionTo a delta of -1, along with the
 * shared scope, selectionMutex, index and key states.
 */
package compose.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

private class MoveSelectionPrevious(
    private val installedTools: List<ToolItem>,
    private val scope: CoroutineScope,
    private val selectionMutex: Mutex,
    private val selectedIndex: MutableState<Int>,
    private val selectedKey: MutableState<ApplicationIdAndChannel?>
): Function0<Unit> {
    override fun invoke() {
        // Unlike page-up, the index is not checked against 0 here, so the delta stays -1 even at
        // the first item.
        moveSelectionTo(
            scope = this.scope,
            selectionMutex = this.selectionMutex,
            selectedIndex = this.selectedIndex,
            selectedKey = this.selectedKey,
            items = this.installedTools,
            delta = -1,
        )
    }
}
