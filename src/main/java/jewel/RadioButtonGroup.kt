/*
 * Renders one row per RadioItem and compares each item's value with the selection by equality.
 * Each row is the clickable target and the radio only shows state; the item's content and optional
 * description are drawn to the radio's right. onItemSelect and onSelect are aliases that feed
 * onChange, which is the only callback called.
 */
package jewel

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButton
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import unnamed.SECONDARY_TEXT_COLOR

/** One radio button a row; picking a row reports its value. */
@Composable
fun <T> RadioButtonGroup(
    items: List<RadioItem<T>>,
    selected: T? = null,
    modifier: Modifier = Modifier,
    onItemSelect: (T) -> Unit = {},
    selectedValue: T? = selected,
    onSelect: (T) -> Unit = onItemSelect,
    onChange: (T) -> Unit = onSelect,
) {
    // selectableGroup marks the column for accessibility as one group of exclusive choices.
    Column(modifier.selectableGroup()) {
        items.forEach { item ->
            val isSelected = item.value == selectedValue
            Row(
                Modifier.selectable(isSelected, item.enabled, Role.RadioButton) { onChange(item.value) }
                    .padding(vertical = 0.5.unit),
                verticalAlignment = Alignment.Top,
            ) {
                // The radio gets a null onClick because the row handles clicks.
                RadioButton(isSelected, null, enabled = item.enabled, colors = RadioButtonDefaults.colors(MaterialTheme.colors.primary))
                Column(Modifier.padding(start = 1.unit)) {
                    // Disabled items lower the content alpha, which dims content that reads
                    // LocalContentAlpha.
                    CompositionLocalProvider(LocalContentAlpha provides if (item.enabled) ContentAlpha.high else ContentAlpha.disabled) {
                        item.content()
                        item.description?.let {
                            // descriptionColor replaces the secondary colour when it is set.
                            Text(it, color = item.descriptionColor ?: SECONDARY_TEXT_COLOR.current, style = MaterialTheme.typography.body2)
                        }
                    }
                }
            }
        }
    }
}
