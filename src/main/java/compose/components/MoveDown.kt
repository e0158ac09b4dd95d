/*
 * Moves the selection one item down when invoked. It keeps no state of its own: it hands all of
 * its captured state, plus a step of 1, to moveSelectionBy, so an instance can be passed wherever
 * a () -> Unit is expected.
 */
package compose.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal class MoveDown(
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
        moveSelectionBy(
            contentPadding,
            density,
            scope,
            mutex,
            state,
            currentIndex,
            currentKey,
            items,
            1
        )
    }
}
