/*
 * Tests the list move helper and the end of a drag, which reports a single from-to move and resets
 * the drag state.
 */
package compose.components.dragAndDrop

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class ReorderTest {
    @Test
    fun `an item moves down and up in the list`() {
        // Removing a at 0 and inserting it at 2 shifts b and c up by one.
        assertEquals(listOf("b", "c", "a", "d"), mutableListOf("a", "b", "c", "d").move(0, 2))
        assertEquals(listOf("d", "a", "b", "c"), mutableListOf("a", "b", "c", "d").move(3, 0))
    }

    @Test
    fun `a drop reports the move once and clears the drag, a drop in place reports none`() {
        val moves = mutableListOf<Pair<Int, Int>>()
        val info = DragInfo().apply { isDragging = true; fromIndex = 1; toIndex = 3 }
        info.stopDragging { from, to -> moves += from to to }
        assertEquals(listOf(1 to 3), moves)
        assertFalse(info.isDragging)
        // fromIndex resets to -1 once the drop is handled.
        assertEquals(-1, info.fromIndex)

        // Equal from and to indices report no move at all.
        DragInfo().apply { isDragging = true; fromIndex = 2; toIndex = 2 }.stopDragging { from, to -> moves += from to to }
        assertEquals(1, moves.size)
    }
}
