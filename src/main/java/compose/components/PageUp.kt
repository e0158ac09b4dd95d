/*
 * Moves the selection up by one screenful, or to the top when less than a page lies above it; the
 * page size is the visible item count, and the top is index 1 when any item is a header, otherwise
 * 0.
 */
package compose.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal class PageUp (
    private val state: LazyListState,
    private val items: List<ListItem>,
    private val currentIndex: MutableState<Int>,
    private val contentPadding: PaddingValues,
    private val density: Density,
    private val scope: CoroutineScope,
    private val mutex: Mutex,
    private val currentKey: MutableState<String>

) : () -> Unit {
    override fun invoke() {
        val pageSize = state.layoutInfo.visibleItemsInfo.size
        val addForHeader = if (items.any(ListItem::isHeader)) 1 else 0
        val negativePageSize = - pageSize
        // With 8 visible and a header, index 5 gives 8 > 5, so -5 + 1 = -4, target 1; index 12
        // gives -8, target 4; at index 8 exactly the else branch gives -8, target 0.
        moveSelectionBy(
            contentPadding,
            density,
            scope,
            mutex,
            state,
            currentIndex,
            currentKey,
            items,
            if (pageSize > currentIndex.readCurrentIndex()) -currentIndex.readCurrentIndex() + addForHeader else negativePageSize
        )
    }

}
