/*
 * Moves the selection down by one screenful: the step given to moveSelectionBy is the number of
 * items the LazyListState currently reports as visible.
 */
package compose.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal class PageDown(
    private val items: List<ListItem>,
    private val state: LazyListState,
    private val contentPadding: PaddingValues,
    private val density: Density,
    private val scope: CoroutineScope,
    private val mutex: Mutex,
    private val currentIndex: MutableState<Int>,
    private val currentKey: MutableState<String>
    ) : () -> Unit {
    override fun invoke() {
        // The page size is read from layoutInfo on each call, so it follows scrolling and item
        // heights; with 8 visible items at index 5 the step is 8, target 13. No visible items
        // gives a step of 0.
        moveSelectionBy(
            contentPadding,
            density,
            scope,
            mutex,
            state,
            currentIndex,
            currentKey,
            items,
            state.layoutInfo.visibleItemsInfo.size
        )
    }
}
