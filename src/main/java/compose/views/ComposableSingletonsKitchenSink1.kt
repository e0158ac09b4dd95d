/*
 * Renders ComponentsList directly, with no arguments or surrounding layout.
 */
package compose.views

import androidx.compose.runtime.Composable

@Composable
private fun invoke() {
    ComponentsList()
}
