/*
 * Shows a sample Button in a row using the text style, with an empty click handler.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Button

object TextButton {

    @Composable
    fun RowScope.Content() = Button(text = "Button text", onClick = {}, isText = true)

}
