/*
 * Holds a parameterless composable lambda that renders EuaText.
 */
package compose.views

import androidx.compose.runtime.Composable
import compose.components.EuaText

private val lambda1: @Composable () -> Unit = {
    EuaText()
}
