/*
 * A dropdown picker in two forms. Select works with values and maps them to items. ItemDropdown
 * works with items and builds the anchor row from the selected item's content plus an expand
 * arrow.
 */
package jewel

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import jewel.icons.Icon
import jewel.icons.icon.Expand

/** A dropdown that shows the selected item's content as its anchor and reports the picked value. */
@Composable
fun <T> Select(
    items: List<DropdownItem<T>>,
    selected: T,
    onSelectedItemChange: (T) -> Unit,
    modifier: Modifier = Modifier,
    dropdownModifier: Modifier = Modifier,
) {
    // The first item whose value equals the selection becomes the anchor. If none matches, the
    // anchor shows only the arrow.
    ItemDropdown(items, items.find { it.value == selected }, { onSelectedItemChange(it.value) }, modifier, dropdownModifier)
}

/** Like Select, but with items in and out. */
@Composable
fun <T> ItemDropdown(
    items: List<DropdownItem<T>>,
    selected: DropdownItem<T>?,
    onChange: (DropdownItem<T>) -> Unit,
    modifier: Modifier = Modifier,
    dropdownModifier: Modifier = Modifier,
) {
    // Dropdown reports a value, which is mapped back to the first item holding it; a value with no
    // matching item calls nothing.
    Dropdown(
        items,
        onItemClick = { value -> items.find { it.value == value }?.let(onChange) },
        modifier = modifier,
        dropdownMenuModifier = dropdownModifier,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            selected?.content?.invoke(this, false)
            Spacer(Modifier.width(0.5.unit))
            // The expand icon is turned a quarter turn.
            Icon(Icon.Expand, null, 1.5.unit, modifier = Modifier.rotate(90f))
        }
    }
}
