/*
 * Handles a click that expands or collapses the local projects list. It saves the new state under
 * the "Local" key of the stored display map and, on expanding, scrolls back to the list header.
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

private class ProjectsListToggleAction(
  private val scope: CoroutineScope,
  private val listExpandedState: MutableState<Boolean>,
  private val storageManager: StorageManager,
  private val lazyListState: LazyListState,
  private val headerIndex: Int,
  private val storageState: State<Storage>,
) : () -> Unit {
  override fun invoke() {
    // The flag is flipped synchronously so the UI changes at once, and the coroutine then reads
    // this already flipped value.
    listExpandedState.value = !listExpandedState.value
    scope.launch {
      // The current map is copied and only the "Local" entry is replaced, so the flags of other
      // lists are kept.
      val displayProjectLists = storageState.value.displayProjectLists.toMutableMap()
      displayProjectLists["Local"] = listExpandedState.value
      storageManager.storage.update { it.copy(displayProjectLists = displayProjectLists) }
      // when expanding, scroll to the list header after a short delay
      if (listExpandedState.value) {
        delay(250)
        lazyListState.animateScrollToItem(headerIndex)
      }
    }
  }
}
