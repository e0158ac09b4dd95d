/*
 * Renders a ListItem inside a lazy list item slot by calling its content with false.
 */
package compose.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class StickyHeaderContent(private val item: ListItem) {
    @Composable
    operator fun LazyItemScope.invoke() {
        item.content(false)
    }
}
