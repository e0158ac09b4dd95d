/*
 * Tests keyboard navigation over a five-entry dropdown where only "a" (index 0) and "c" (index 3)
 * can be chosen. The delimiter, the disabled item and the read-only item are skipped, the arrows
 * stop at the ends instead of wrapping, and -1 stands for no selection.
 */
package jewel

import kotlin.test.Test
import kotlin.test.assertEquals

class DropdownNavigationTest {
    private val items: List<DropdownItem<*>> = listOf(
        DropdownItem("a", "a"),
        DropdownItem.delimiter,
        DropdownItem("b", "b", enabled = false),
        DropdownItem("c", "c"),
        DropdownItem("d", "d", readOnly = true),
    )

    @Test
    fun `arrows skip delimiters, disabled and read-only items and stop at the ends`() {
        assertEquals(3, items.getNextItemIndex(0))
        assertEquals(3, items.getNextItemIndex(3))
        assertEquals(0, items.getPrevItemIndex(3))
        assertEquals(0, items.getPrevItemIndex(0))
    }

    @Test
    fun `from no selection the arrows go to the first or last clickable item`() {
        assertEquals(0, items.getNextItemIndex(-1))
        assertEquals(3, items.getPrevItemIndex(-1))
        assertEquals(-1, listOf(DropdownItem.delimiter).getFirstItemIndex())
    }
}
