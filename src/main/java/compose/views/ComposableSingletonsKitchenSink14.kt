/*
 * Row-scoped composable showing a Link marked external with a fixed url and no onClick argument.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import compose.components.Link

@Composable
internal fun RowScope.KitchenSinkLinkExternal() {
    Link(
        text = "Link external",
        external = true,
        url = "https://jetbrains.com/",
    )
}
