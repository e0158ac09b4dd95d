/*
 * Tests the keyboard handlers of a list with header rows against plain state holders. Each handler
 * is built from the items, padding, density, a coroutine scope, a mutex, a LazyListState and the
 * selected index and key, and returns a function that does the move. The move helper builds a
 * handler inside a blocking scope, runs it once and reads back the selected index and key.
 */
package compose.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlin.test.Test
import kotlin.test.assertEquals

class KeyboardListSelectionTest {
    // A header, three projects, a second header and two more projects.
    private val items = listOf("h1", "a", "b", "c", "h2", "d", "e").map {
        ListItem(key = it, isHeader = it.startsWith("h")) {}
    }
    /**
     * An index of -1 and an empty key mean nothing is selected.
     */
    private val index = mutableStateOf(-1)
    private val key = mutableStateOf("")
    private val mutex = Mutex()
    private val state = LazyListState()
    private val pad = PaddingValues()
    private val density = Density(1f)

    private fun move(action: CoroutineScope.() -> () -> Unit): Pair<Int, String> {
        runBlocking { action()() }
        return index.value to key.value
    }

    @Test
    fun `arrow keys step over headers and stop at the ends`() {
        // From no selection, down lands on a at 1, stepping over header h1.
        assertEquals(1 to "a", move { MoveDown(items, pad, density, this, mutex, state, index, key) })
        // Up from a stays put, because only a header lies above it.
        assertEquals(1 to "a", move { MoveUp(items, pad, density, this, mutex, state, index, key) })
        index.value = 3
        // From c at 3, down skips header h2 at 4 and lands on d at 5.
        assertEquals(5 to "d", move { MoveDown(items, pad, density, this, mutex, state, index, key) })
        assertEquals(3 to "c", move { MoveUp(items, pad, density, this, mutex, state, index, key) })
        assertEquals(6 to "e", move { MoveToLastItem(items, pad, density, this, mutex, state, index, key) })
        // Down on the last row leaves the selection where it is.
        assertEquals(6 to "e", move { MoveDown(items, pad, density, this, mutex, state, index, key) })
        // This handler takes the index right after the items, unlike the others; from e at 6 it
        // lands on a at 1, the top row that is not a header.
        assertEquals(1 to "a", move { MoveUpSkippingHeader(items, index, pad, density, this, mutex, state, key) })
    }

    @Test
    fun `enter runs the current row only`() {
        var entered = ""
        val rows = items.map { it.copy(onEnter = { entered = it.key }) }
        index.value = 2
        // Index 2 runs only b's onEnter.
        runBlocking { EnterCurrentItem(this, mutex, rows, index)() }
        assertEquals("b", entered)
        entered = ""
        index.value = -1
        // With index -1 no row's handler runs.
        runBlocking { EnterCurrentItem(this, mutex, rows, index)() }
        assertEquals("", entered)
    }
}
