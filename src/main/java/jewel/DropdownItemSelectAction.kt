/*
 * Item click action: collapses the dropdown first, then passes the item's value to onItemClick.
 */
package jewel

import androidx.compose.runtime.MutableState

internal class DropdownItemSelectAction(
    private val expandedState: MutableState<Boolean>,
    private val onItemClick: (Any?) -> Unit,
    private val item: DropdownItem<*>
): () -> Unit {
    override fun invoke() = run {
        expandedState.value = false
        onItemClick(item.value)
    }
}
