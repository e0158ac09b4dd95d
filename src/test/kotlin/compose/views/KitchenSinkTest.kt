/*
 * Checks that the gradual pager clamps its index: a decrement at 0 stays at 0, and twelve
 * increments over 10 pages stop at 9.
 */
package compose.views

import androidx.compose.runtime.mutableStateOf
import kotlin.test.Test
import kotlin.test.assertEquals

class KitchenSinkTest {
    @Test
    fun `the gradual pager steps within its pages`() {
        val index = mutableStateOf(0)
        GradualDecrement(index)()
        assertEquals(0, index.value)
        repeat(12) { GradualIncrement(10, index)() }
        assertEquals(9, index.value)
        GradualDecrement(index)()
        assertEquals(8, index.value)
    }
}
