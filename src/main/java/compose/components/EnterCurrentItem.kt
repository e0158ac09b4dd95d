/*
 * Starts a coroutine in the given scope and, while holding the mutex, calls onEnter on the item at
 * the current index; usable as any () -> Unit callback.
 */
package compose.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class EnterCurrentItem(
    private val scope: CoroutineScope,
    private val mutex: Mutex,
    private val items: List<ListItem>,
    private val currentIndex: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            mutex.withLock {
                val size = items.size
                // An empty list, or an index outside 0 until size such as -1, does nothing.
                if (currentIndex.readCurrentIndex() in 0 until size) {
                    items[currentIndex.readCurrentIndex()].onEnter()
                }
            }
        }
    }
}
