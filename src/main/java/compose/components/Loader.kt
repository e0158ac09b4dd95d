/*
 * Shows a circular progress spinner sized from the current text style, optionally followed by a
 * label. The string overload turns non-empty text into a Text slot and hands it to the slot
 * overload. The slot overload lays out the spinner, a spacer and the content in a top-aligned row.
 */
package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import jewel.getUnit

@Composable
fun Loader(text: String, modifier: Modifier = Modifier, color: Color = MaterialTheme.colors.primary) {
    // An empty string becomes a null slot, so only the spinner is drawn, with no trailing spacer.
    Loader(modifier, color, if (text.isEmpty()) null else ({ Text(text) }))
}

@Composable
fun Loader(
    modifier: Modifier = Modifier, color: Color = MaterialTheme.colors.primary, content: (@Composable RowScope.() -> Unit)? = null
) {
    Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The font size number is reused as dp. For example, a 14 sp style gives a spinner of 14 +
        // 2 = 16 dp.
        val size = LocalTextStyle.current.fontSize.value
        CircularProgressIndicator(modifier = Modifier.size((size + 2).dp), color = color, strokeWidth = getUnit(0.2))
        if (content != null) {
            Spacer(Modifier.width(getUnit(0.5)))
            content()
        }
    }
}
