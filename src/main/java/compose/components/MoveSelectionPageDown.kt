/*
 * Moves the selection forward by one page by passing pageSize as the delta to moveSelectionTo,
 * along with the shared scope, selectionMutex, index and key states.
 */
package compose.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

private class MoveSelectionPageDown(
    private val installedTools: List<ToolItem>,
    private val pageSize: Int,
    private val scope: CoroutineScope,
    private val selectionMutex: Mutex,
    private val selectedIndex: MutableState<Int>,
    private val selectedKey: MutableState<ApplicationIdAndChannel?>
): Function0<Unit> {
    override fun invoke() {
        // Unlike page-up, the delta is not shortened near the end of the list: with pageSize 10 it
        // is 10 at every index.
        moveSelectionTo(
            scope = this.scope,
            selectionMutex = this.selectionMutex,
            selectedIndex = this.selectedIndex,
            selectedKey = this.selectedKey,
            items = this.installedTools,
            delta = this.pageSize
        )
    }
}
