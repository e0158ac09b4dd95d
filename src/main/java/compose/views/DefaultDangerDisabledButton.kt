/*
 * Shows a sample button in a row, styled as danger and disabled, with an empty click handler.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Button

object DefaultDangerDisabledButton {

    @Composable
    fun RowScope.Content() = Button(text = "Button default danger disabled", onClick = {}, isEnabled = false, isDanger = true)

}
