/*
 * Moves the selection back by up to one page, computing the delta from pageSize and the current
 * index before calling moveSelectionTo.
 */
package compose.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

private class MoveSelectionPageUp(
    private val installedTools: List<ToolItem>,
    private val pageSize: Int,
    private val selectedIndex: MutableState<Int>,
    private val scope: CoroutineScope,
    private val selectionMutex: Mutex,
    private val selectedKey: MutableState<ApplicationIdAndChannel?>
) : Function0<Unit> {
    override fun invoke() {
        // The index is read when invoke runs. With pageSize 10, index 3 gives delta -3 and index
        // 15 gives -10. Equal values, such as index 10 with pageSize 10, take the second branch
        // and give -10.
        moveSelectionTo(
            scope = this.scope,
            selectionMutex = this.selectionMutex,
            selectedIndex = this.selectedIndex,
            selectedKey = this.selectedKey,
            items = this.installedTools,
            // Stop at the first item when less than a page remains above
            delta = if (this.pageSize > this.selectedIndex.value) -this.selectedIndex.value else -this.pageSize
        )
    }
}
