/*
 * Row-scoped composable that shows one Label with fixed text.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Label

@Composable
internal fun RowScope.KitchenSinkLabel() {
    Label(text = "Label")
}
