/*
 * Shows a sample LinkButton in a row with the external-link icon turned on and an empty click
 * handler.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import compose.components.LinkButton

object ExternalLinkButton {

    @Composable
    fun RowScope.Content() = LinkButton(
        text = "Link button external",
        showExternalLinkIcon = true,
        onClick = {},
    )

}
