/*
 * Launches a coroutine in the given scope that, while holding selectionMutex, calls onEnter on the
 * tool at the selected index; invoke itself returns without waiting.
 */
package compose.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private class EnterSelectedTool(
    private val scope: CoroutineScope,
    private val selectionMutex: Mutex,
    private val installedTools: List<ToolItem>,
    private val selectedIndex: MutableState<Int>
): Function0<Unit> {
    override fun invoke() {
        this.scope.launch(block = {
            this@EnterSelectedTool.selectionMutex.withLock {
                val range = 0 until this@EnterSelectedTool.installedTools.size
                val selectedIndexValue = this@EnterSelectedTool.selectedIndex.value
                // Out-of-range indexes are skipped: with three tools, -1 or 3 calls nothing, and
                // any index calls nothing on an empty list.
                if (selectedIndexValue in range) {
                    this@EnterSelectedTool.installedTools[this@EnterSelectedTool.selectedIndex.value].onEnter()
                }
                Unit
            }
        })
    }
}
