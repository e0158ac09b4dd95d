/*
 * Moves the keyboard list's current row and then scrolls to it. The work runs in a coroutine under
 * the shared mutex, so it never interleaves with other moves or with the resync that follows list
 * changes.
 */
package compose.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal fun MutableState<Int>.readCurrentIndex(): Int = value

/**
 * Moves the current row of a keyboard list by delta, clamped to the list and stepping over
 * headers in the direction of the move, then scrolls the row into view below the top padding.
 */
internal fun moveSelectionBy(
    contentPadding: PaddingValues,
    density: Density,
    scope: CoroutineScope,
    mutex: Mutex,
    state: LazyListState,
    currentIndex: MutableState<Int>,
    currentKey: MutableState<String>,
    items: List<ListItem>,
    delta: Int,
) {
    scope.launch {
        mutex.withLock {
            // An empty list, or one holding only headers, has no row to select, so nothing
            // changes.
            if (items.none { !it.isHeader }) return@withLock
            // Example: from index 2 with delta -3 the target clamps to 0; if item 0 is a header,
            // the edge flips the step to +1 and the walk moves forward to the first non-header.
            var target = (currentIndex.value + delta).coerceIn(0, items.lastIndex)
            var step = if (delta < 0) -1 else 1
            while (items[target].isHeader) {
                // At either end of the list the direction flips, and the check above guarantees
                // the walk finds a row.
                if (target + step !in items.indices) step = -step
                target += step
            }
            currentIndex.value = target
            // The key is stored as well, so the row survives later list changes.
            currentKey.value = items[target].key

            val layoutInfo = state.layoutInfo
            val visible = layoutInfo.visibleItemsInfo
            // Before the first layout there is nothing to measure, so no scroll happens.
            if (visible.isEmpty()) return@withLock
            val info = visible.firstOrNull { it.index == target }
            // The bottom content padding is subtracted so that a row stops above it rather than
            // behind it.
            val bottom = with(density) { contentPadding.calculateBottomPadding().roundToPx() }
            val viewportEnd = layoutInfo.viewportEndOffset - bottom
            when {
                // A target above the viewport, or one cut off at the top, is scrolled to the top.
                info == null && target < visible.first().index || info != null && info.offset < 0 ->
                    state.scrollToItem(target)
                // Otherwise a target below the viewport or cut off at the bottom gets a negative
                // offset that sets its top viewportEnd minus its size from the start, so its
                // bottom lands on the usable end; a target not yet laid out borrows the last
                // visible row's size.
                info == null || info.offset + info.size > viewportEnd ->
                    state.scrollToItem(target, -(viewportEnd - (info ?: visible.last()).size))
            }
        }
    }
}
