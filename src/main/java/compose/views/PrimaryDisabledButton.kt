/*
 * Shows a sample Button in a row that is both default and disabled, with an empty click handler.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Button

object PrimaryDisabledButton {

    @Composable
    fun RowScope.Content() = Button(text = "Button primary disabled", onClick = {}, isDefault = true, isEnabled = false)

}
