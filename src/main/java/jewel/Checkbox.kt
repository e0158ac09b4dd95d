/*
 * Puts the Material check box and its optional label in one row, and the row owns the toggle
 * behaviour.
 */
package jewel

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import unnamed.BORDER_COLOR

/** A check box, with its label (text) to the right when one is given; the label toggles it too. */
@Composable
fun Checkbox(
    text: String? = null,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: String? = text,
) {
    // The whole row is toggleable with the checkbox role, so a click on the label flips the value
    // too.
    Row(
        modifier.toggleable(checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onCheckedChange leaves the box itself without click handling, so clicks are
        // handled only by the row. The unchecked frame uses the border colour.
        androidx.compose.material.Checkbox(
            checked, null, enabled = enabled,
            colors = CheckboxDefaults.colors(
                checkedColor = MaterialTheme.colors.primary,
                uncheckedColor = BORDER_COLOR.current,
            ),
        )
        // label falls back to text; when both are null, only the box is drawn.
        if (label != null) PositionedLabels.right(label, enabled)
    }
}
