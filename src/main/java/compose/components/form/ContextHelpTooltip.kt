/*
 * A composable wrapper that emits the given tooltip content as is.
 */
package compose.components.form

import androidx.compose.runtime.Composable

@Composable
private fun ContextHelpTooltip(tooltip: @Composable () -> Unit) {
    tooltip()
}
