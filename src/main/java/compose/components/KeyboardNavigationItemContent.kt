/*
 * Adapts a list item to a lazy-list item lambda, rendering it as current when its index equals the
 * shared keyboard index.
 */
package compose.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class KeyboardNavigationItemContent(
    private val item: ListItem,
    private val i: Int,
    private val currentIndexDelegate: MutableState<Int>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        item.content(i == currentIndexDelegate.value)
    }
}
