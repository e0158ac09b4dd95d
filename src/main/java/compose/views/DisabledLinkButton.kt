/*
 * Shows a sample LinkButton in a row, disabled through its enabled flag, with an empty click
 * handler.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import compose.components.LinkButton

object DisabledLinkButton {

    @Composable
    fun RowScope.Content() = LinkButton(
        text = "Link button disabled",
        onClick = {},
        enabled = false
    )

}
