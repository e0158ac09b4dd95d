/*
 * Moves the selection toward the end of the list by handing moveSelectionBy the list size as the
 * step, along with the captured scroll state, padding, density, mutex and selection state.
 */
package compose.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal class MoveToLastItem(
    private val items: List<ListItem>,
    private val contentPadding: PaddingValues,
    private val density: Density,
    private val scope: CoroutineScope,
    private val mutex: Mutex,
    private val state: LazyListState,
    private val currentIndex: MutableState<Int>,
    private val currentKey: MutableState<String>
    ) : () -> Unit {
    override fun invoke() {
        // The step is the size, not the distance to the end: with 10 items at index 3 it is 10, an
        // arithmetic target of 13, beyond the last index 9.
        moveSelectionBy(
            contentPadding,
            density,
            scope,
            mutex,
            state,
            currentIndex,
            currentKey,
            items,
            items.size
        )
    }
}
