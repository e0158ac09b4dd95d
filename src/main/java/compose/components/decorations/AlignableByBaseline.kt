/*
 * Makes any composable content alignable by baseline inside an enclosing Row, using a trailing
 * one-space Text in the given style to supply that baseline.
 */
package compose.components.decorations

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import jewel.getUnit

@Composable
fun RowScope.AlignableByBaseline(
    textStyle: TextStyle = LocalTextStyle.current,
    content: @Composable () -> Unit
) {
    // alignByBaseline exists only in RowScope, hence the receiver; Top alignment pins the spacer
    // text to the row's top edge.
    Row(
        modifier = Modifier.alignByBaseline(),
        verticalAlignment = Alignment.Top
    ) {
        content()
        // Zero-width text gives the row a baseline in the given text style
        Text(
            text = " ",
            modifier = Modifier.width(getUnit(0)),
            style = textStyle
        )
    }
}
