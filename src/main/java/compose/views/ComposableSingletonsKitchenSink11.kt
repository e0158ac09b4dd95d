/*
 * Row-scoped composable showing a Link labelled "Link" whose click handler does nothing.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import compose.components.Link

@Composable
internal fun RowScope.KitchenSinkLink() {
    Link(
        text = "Link",
        onClick = {},
    )
}
