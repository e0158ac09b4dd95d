/*
 * Draws a segmented choice: a clipped, bordered row in which each item is a selectable caption.
 * The selection is not stored here. The caller passes selectedOption and updates it from onChange,
 * which defaults to onClick.
 */
package compose.jewel

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.wrapContentHeight
import jewel.unit
import unnamed.BORDER_COLOR

/** One choice of a ToggleButtonGroup, shown by its caption. */
class ToggleButtonItem<T>(val value: T, caption: String = "", content: String = caption) {
    /**
     * caption is taken from content, which defaults to the caption argument, so passing content
     * overrides caption.
     */
    val caption: String = content
}

/** A row of joined buttons of which exactly one (the selected option) is pressed. */
@Composable
fun <T> ToggleButtonGroup(
    selectedOption: T,
    items: List<ToggleButtonItem<T>>,
    onClick: (T) -> Unit = {},
    modifier: Modifier = Modifier,
    onChange: (T) -> Unit = onClick,
) {
    val shape = RoundedCornerShape(0.5.unit)
    // clip comes before the border and the item backgrounds, so the selected fill stays inside the
    // rounded corners. selectableGroup marks the row as one radio group for accessibility.
    Row(modifier.height(3.5.unit).clip(shape).border(1.dp, BORDER_COLOR.current, shape).selectableGroup()) {
        items.forEach { item ->
            val selected = item.value == selectedOption
            Text(
                item.caption,
                Modifier.selectable(selected, role = Role.RadioButton) { onChange(item.value) }
                    .background(if (selected) MaterialTheme.colors.primary else Color.Transparent)
                    .padding(horizontal = 2.unit).wrapContentHeight(Alignment.CenterVertically),
                color = if (selected) MaterialTheme.colors.onPrimary else MaterialTheme.colors.onSurface,
            )
        }
    }
}
