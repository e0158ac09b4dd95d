/*
 * Jumps the selection to the top of the list, stopping one below when a header exists, by
 * computing a step that cancels the current index and passing it to moveSelectionBy.
 */
package compose.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal class MoveUpSkippingHeader(
    private val items: List<ListItem>,
    private val currentIndex: MutableState<Int>,
    private val contentPadding: PaddingValues,
    private val density: Density,
    private val scope: CoroutineScope,
    private val mutex: Mutex,
    private val state: LazyListState,
    private val currentKey: MutableState<String>
    ) : () -> Unit {
    override fun invoke() {
        // Read at invoke time, before moveSelectionBy receives the mutex.
        val cIndex = -currentIndex.readCurrentIndex()
        // Tests whether any item is a header, not whether index 0 is one; from index 7 with a
        // header the step is -7 + 1 = -6, and from index 0 it is +1.
        val addForHeader = if (items.any(ListItem::isHeader)) 1 else 0
        moveSelectionBy(
            contentPadding,
            density,
            scope,
            mutex,
            state,
            currentIndex,
            currentKey,
            items,
            cIndex + addForHeader // lands on index 0, or 1 when the list has a header
        )
    }
}
