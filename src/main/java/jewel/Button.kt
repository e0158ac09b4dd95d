/*
 * Puts the three Material button kinds behind one call with many alias flags, each alias
 * defaulting to another, so setting any one of them selects the style. Every kind gets the same
 * corner shape, height, minimum width, padding and one-line label, and onPress (defaulting to
 * onClick) is the handler actually used.
 */
package jewel

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import unnamed.BORDER_COLOR

/**
 * The kit's push button. Primary (also called default, accented or combo) is filled with the
 * primary colour; dangerous is filled with the error colour; text-only has no frame; the others
 * (secondary, cancel) are outlined.
 */
@Composable
fun Button(
    text: String,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isEnabled: Boolean = enabled,
    primary: Boolean = false,
    isDefault: Boolean = primary,
    accentedButton: Boolean = isDefault,
    comboButton: Boolean = false,
    secondary: Boolean = false,
    cancelButton: Boolean = secondary,
    dangerous: Boolean = false,
    isDanger: Boolean = dangerous,
    danger: Boolean = isDanger,
    isText: Boolean = false,
    textOnly: Boolean = isText,
    height: Dp = 3.5.unit,
    padding: PaddingValues = PaddingValues(horizontal = 2.unit),
    onPress: () -> Unit = onClick,
) {
    // Half-unit corner radius, shared by all kinds.
    val shape = RoundedCornerShape(0.5.unit)
    // The caller's modifier comes first, then the fixed height and a minimum width of 9 units; a
    // longer label still makes the button wider.
    val size = modifier.height(height).defaultMinSize(minWidth = 9.unit)
    // Limited to one line: text that does not fit is cut with an ellipsis instead of wrapping to
    // more lines.
    val label: @Composable () -> Unit = { Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    when {
        // Text-only wins over every other flag. Next, danger, accented or combo give a filled
        // button. Everything else falls through to the outlined button, so secondary and cancel
        // need not be set to get it.
        textOnly -> TextButton(onPress, size, isEnabled, shape = shape, contentPadding = padding) { label() }
        // Fully qualified to reach the Material button instead of this function of the same name.
        // All elevations are zero, so filled buttons stay flat. When danger and primary are both
        // set, the error colour wins.
        danger || accentedButton || comboButton -> androidx.compose.material.Button(
            onPress, size, isEnabled, shape = shape, contentPadding = padding,
            elevation = ButtonDefaults.elevation(0.dp, 0.dp, 0.dp, 0.dp, 0.dp),
            colors = ButtonDefaults.buttonColors(
                backgroundColor = if (danger) MaterialTheme.colors.error else MaterialTheme.colors.primary,
                contentColor = Color.White,
            ),
        ) { label() }
        else -> OutlinedButton(
            onPress, size, isEnabled, shape = shape, contentPadding = padding,
            border = BorderStroke(1.dp, BORDER_COLOR.current),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colors.onSurface),
        ) { label() }
    }
}
