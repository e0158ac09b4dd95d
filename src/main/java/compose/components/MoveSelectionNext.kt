/*
 * Moves the list selection one item forward by handing moveSelectionTo a delta of 1, along with
 * the shared scope, selectionMutex, index and key states.
 */
package compose.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

private class MoveSelectionNext(
    private val installedTools: List<ToolItem>,
    private val scope: CoroutineScope,
    private val selectionMutex: Mutex,
    private val selectedIndex: MutableState<Int>,
    private val selectedKey: MutableState<ApplicationIdAndChannel?>
): Function0<Unit> {
    override fun invoke() {
        // The delta is fixed, so the current index is not read and no bounds check is made here.
        moveSelectionTo(
            scope = this.scope,
            selectionMutex = this.selectionMutex,
            selectedIndex = this.selectedIndex,
            selectedKey = this.selectedKey,
            items = this.installedTools,
            delta = 1
        )
    }
}
