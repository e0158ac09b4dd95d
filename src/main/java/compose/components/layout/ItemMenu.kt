/*
 * Wraps jewel's Dropdown for row menus. It supplies the more-icon hover indication and hands the
 * label to the anchor content. Items, select, open and close are forwarded unchanged.
 */
package compose.components.layout

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import compose.components.MoreIcon
import compose.components.MoreIconHoverIndication
import jewel.Dropdown
import jewel.DropdownItem

/**
 * The ⋯ menu of a list row: a dropdown anchored on the "more" icon, whose tooltip is [label].
 * The chosen item's value goes to [onSelect].
 */
@Composable
fun ItemMenu(
    label: String,
    items: List<DropdownItem<String>>,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    onOpen: () -> Unit = {},
    onClose: () -> Unit = {},
    content: @Composable (tooltip: String) -> Unit = { MoreIcon(it) },
) {
    Dropdown(
        items,
        onSelect,
        onClose = onClose,
        onOpen = onOpen,
        modifier = modifier,
        anchorIndication = MoreIconHoverIndication(),
    ) {
        // content receives label as its only input; the default passes it to MoreIcon.
        content(label)
    }
}
