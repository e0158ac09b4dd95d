/*
 * Declares what one tab item supplies: composable body content, a header composable that takes a
 * TextStyle, plus modifier, badge, tooltip, padding and layout flags.
 */
package compose.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

interface TabSwitchItem {
    val content: @Composable () -> Unit
    val tabContent: @Composable (TextStyle) -> Unit
    val modifier: Modifier
    val badge: String?
    val tooltip: @Composable (() -> Unit)?
    val scrollable: Boolean
    val enabled: Boolean
    val contentPadding: PaddingValues
}
