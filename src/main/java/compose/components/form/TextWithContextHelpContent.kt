/*
 * A composable wrapper that emits the supplied help content as is.
 */
package compose.components.form

import androidx.compose.runtime.Composable

@Composable
private fun TextWithContextHelpContent(helpContent: @Composable () -> Unit) {
    helpContent()
}
