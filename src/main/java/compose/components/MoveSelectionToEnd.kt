/*
 * Passes the list size as the delta to moveSelectionTo, along with the shared scope, mutex and
 * selection states.
 */
package compose.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

private class MoveSelectionToEnd(
    private val installedTools: List<ToolItem>,
    private val scope: CoroutineScope,
    private val selectionMutex: Mutex,
    private val selectedIndex: MutableState<Int>,
    private val selectedKey: MutableState<ApplicationIdAndChannel?>
): Function0<Unit> {
    override fun invoke() {
        // The size always covers the distance to the last index. With 5 tools, index 2 is 2 short
        // of index 4 but still gets delta 5.
        moveSelectionTo(
            scope = this.scope,
            selectionMutex = this.selectionMutex,
            selectedIndex = this.selectedIndex,
            selectedKey = this.selectedKey,
            items = this.installedTools,
            delta = this.installedTools.size,
        )
    }
}
