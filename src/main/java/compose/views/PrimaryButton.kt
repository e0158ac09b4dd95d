/*
 * Shows a sample Button in a row marked as default, with an empty click handler.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Button

object PrimaryButton {

    @Composable
    fun RowScope.Content() = Button(text = "Button primary", onClick = {}, isDefault = true)

}
