/*
 * Activates the selected entry of the shown tools list on a new coroutine. The check and the call
 * run under the given selection mutex, so nothing else holding that lock can change the index
 * between them.
 */
package compose.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class NewToolsListEnterSelected(
    private val scope: CoroutineScope,
    private val selectionMutex: Mutex,
    private val shownInstalledTools: List<NewToolItem>,
    private val selectedIndex: MutableState<Int>
) : () -> Unit {

    override fun invoke() {
        // Runs the selected tool's enter action while holding the selection lock.
        scope.launch {
            selectionMutex.withLock {
                val size = shownInstalledTools.size
                val i = selectedIndex.value
                // An empty list gives an empty range, so nothing runs; with 3 items, an index of 3
                // or -1 is skipped.
                if (i in 0 until size) {
                    shownInstalledTools[selectedIndex.value].onEnter()
                }
            }
        }
    }
}
