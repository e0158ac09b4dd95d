/*
 * Renders one tool entry by wrapping LargeItem: it builds a title row from ItemTitle plus an
 * optional new label and passes on the click, selection, icon, action and description slots. It
 * keeps a hover flag that it hands to LargeItem and also reads itself, so the drag handle's
 * visibility depends on that shared state.
 */
package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import compose.components.layout.ItemTitle
import compose.components.layout.LargeItem
import jewel.unit

@Composable
fun Tool(
    title: String,
    modifier: Modifier = Modifier,
    icon: (@Composable ((androidx.compose.ui.unit.Dp) -> Unit))? = null,
    titleDescription: String? = null,
    isNew: Boolean = false,
    isSelected: Boolean = false,
    isDraggable: Boolean = false,
    onClick: (() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
) {
    // Remembered across recompositions; the same state object goes to LargeItem and is read for
    // dragIcon, so changing it recomposes this function.
    val hoveredState = remember { mutableStateOf(false) }
    LargeItem(
        title = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                ItemTitle(title, titleDescription)
                // The 1.unit gap is added only before the label, so titles without it get no
                // trailing space.
                if (isNew) {
                    Spacer(Modifier.width(1.unit))
                    NewLabel()
                }
            }
        },
        modifier = modifier.testTag(title),
        onClick = onClick,
        isSelected = isSelected,
        hoveredState = hoveredState,
        icon = icon,
        // The drag handle appears only while the item is hovered or selected
        dragIcon = if (isDraggable && (hoveredState.value || isSelected)) ({ DragHandleButton() }) else null,
        additionalContent = action,
        info = description
    )
}
