/*
 * Row-scoped composable showing a Link labelled "Link disabled", with enabled set to false and an
 * empty click handler.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import compose.components.Link

@Composable
internal fun RowScope.KitchenSinkLinkDisabled() {
    Link(
        text = "Link disabled",
        onClick = {},
        enabled = false,
    )
}
