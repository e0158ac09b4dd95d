/*
 * Toggles a collapsible project list for one domain: it flips the in-memory expanded flag,
 * persists it into the storage's per-domain display map, and scrolls to the list header when
 * expanding.
 */
package compose.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jetbrains.toolbox.Storage
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class ToggleListAction(
    private val scope: CoroutineScope,
    private val listExpandedDelegate: MutableState<Boolean>,
    private val domain: String,
    private val storageManager: StorageManager,
    private val lazyListState: LazyListState,
    private val headerIndex: Int,
    private val storageDelegate: State<Storage>
) : () -> Unit {

    override operator fun invoke() {
        listExpandedDelegate.value = !listExpandedDelegate.value
        scope.launch {
            // Copies the current map so that storage receives a new map rather than having the
            // existing one mutated in place.
            val displayProjectLists = storageDelegate.value.displayProjectLists.toMutableMap()
            displayProjectLists[domain] = listExpandedDelegate.value
            storageManager.storage.update { it.copy(displayProjectLists = displayProjectLists) }
            if (listExpandedDelegate.value) {
                // Only on expansion, waits 250 ms and then animates the list to headerIndex;
                // collapsing does not scroll.
                delay(250L)
                lazyListState.animateScrollToItem(headerIndex)
            }
        }
    }
}
