/*
 * Renders footer content inside the caller's RowScope, so row modifiers such as weight stay
 * available.
 */
package compose.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.DialogFooterRow(footerContent: @Composable RowScope.() -> Unit) {
    footerContent()
}
