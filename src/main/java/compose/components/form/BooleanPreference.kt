/*
 * Shows a boolean setting as a checkbox with a label inside a Field, where clicking either the box
 * or the label reports the flipped value through onChange. The string overload wraps its
 * description in Text and delegates to the composable-description overload. This code keeps no
 * copy of the value, so the caller must pass the updated value back in.
 */
package compose.components.form

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import compose.components.decorations.AlignableByBaseline
import jewel.NoIndication
import jewel.unit

@Composable
fun BooleanPreference(
    text: String,
    value: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    toggleModifier: Modifier = Modifier,
    paddings: PaddingValues = DefaultFieldPaddings,
    description: String,
) {
    BooleanPreference(
        text = text,
        value = value,
        onChange = onChange,
        modifier = modifier,
        toggleModifier = toggleModifier,
        paddings = paddings,
        description = { Text(description) },
    )
}

/**
 * helpDescription is read only when helpContent is non-null, and it falls back to an empty string.
 */
@Composable
fun BooleanPreference(
    text: String,
    value: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    toggleModifier: Modifier = Modifier,
    paddings: PaddingValues = DefaultFieldPaddings,
    helpDescription: String? = null,
    helpContent: (@Composable () -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val interactionSource = remember { MutableInteractionSource() }
    Field(
        modifier = modifier,
        description = description?.let {
            {
                // Indents the description block by 4 units from the field's start edge.
                Column(modifier = Modifier.padding(start = 4.unit)) {
                    description()
                }
            }
        },
        paddings = paddings,
    ) {
        Row {
            // The lambda is keyed on value so it never flips a stale state: with value false a
            // click sends true, and once the caller passes true the rebuilt lambda sends false.
            val onClick = remember(onChange, value) {
                { onChange(!value) }
            }
            // RowScope is used here so alignByBaseline can line the label up with the checkbox,
            // which is wrapped in AlignableByBaseline.
            val textModifier = with(this) {
                Modifier
                    .clickable(interactionSource, indication = NoIndication, onClick = onClick)
                    .pointerHoverIcon(PointerIcon.Hand)
                    .alignByBaseline()
            }
            AlignableByBaseline {
                Checkbox(checked = value, onCheckedChange = onChange, modifier = toggleModifier)
            }
            Spacer(Modifier.width(1.unit))
            // Only helpContent selects the help variant; a helpDescription alone shows plain text.
            if (helpContent == null) {
                Text(text = text, modifier = textModifier)
            } else {
                TextWithContextHelp(text, helpDescription ?: "", textModifier, helpContent)
            }
        }
    }
}
