/*
 * Renders the given composable slot as is, adding no layout or state.
 */
package compose.components

import androidx.compose.runtime.Composable

@Composable
private fun DialogContentSlot(content: @Composable () -> Unit) {
    content()
}
