/*
 * Holds a tab of a tab switch labelled by a plain title string, drawn as Text in the TextStyle
 * passed to tabContent.
 */
package compose.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

/**
 * tabContent is not a constructor property, so equals, hashCode and copy see title instead of the
 * label lambda.
 */
data class TabSwitchItemTitleImpl(
    val title: String,
    override val modifier: Modifier = Modifier,
    override val badge: String? = null,
    override val tooltip: (@Composable () -> Unit)? = null,
    override val scrollable: Boolean = true,
    override val enabled: Boolean = true,
    override val contentPadding : PaddingValues = DefaultTabSwitchContentPadding,
    override val content: @Composable () -> Unit
) : TabSwitchItem {

    // Built on each access; renders the title with the style supplied by the tab switch.
    override val tabContent: @Composable (TextStyle) -> Unit
        get() = { style ->
            Text(text = title, style = style)
        }
}
