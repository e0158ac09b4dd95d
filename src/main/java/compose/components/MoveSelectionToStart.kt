/*
 * Moves the selection to the first item by passing the negated current index as the delta to
 * moveSelectionTo.
 */
package compose.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

private class MoveSelectionToStart(
    private val installedTools: List<ToolItem>,
    private val selectedIndex: MutableState<Int>,
    private val scope: CoroutineScope,
    private val selectionMutex: Mutex,
    private val selectedKey: MutableState<ApplicationIdAndChannel?>
): Function0<Unit> {
    override fun invoke() {
        // The index is read when invoke runs: index 4 gives delta -4, and index 0 gives delta 0.
        moveSelectionTo(
            scope = this.scope,
            selectionMutex = this.selectionMutex,
            selectedIndex = this.selectedIndex,
            selectedKey = this.selectedKey,
            items = this.installedTools,
            delta = -this.selectedIndex.value,
        )
    }
}
