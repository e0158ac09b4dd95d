/*
 * Draws a small translated "New" caption in white on the theme's secondary colour, with rounded
 * corners and horizontal padding only.
 */
package compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.demo.LocalI18n
import jewel.unit

/** The "New" mark beside a freshly launched tool or a column that holds one. */
@Composable
fun NewLabel() {
    // The background is applied before the padding, so the coloured area takes in the padding
    // around the text.
    Text(
        LocalI18n.current.tr("New"),
        modifier = Modifier
            .background(MaterialTheme.colors.secondary, RoundedCornerShape(0.5.unit))
            .padding(horizontal = 0.5.unit),
        color = Color.White,
        style = MaterialTheme.typography.caption,
    )
}
