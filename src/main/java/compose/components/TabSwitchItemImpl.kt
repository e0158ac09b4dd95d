/*
 * Holds one tab of a tab switch: a label composable that takes a TextStyle, a content composable,
 * optional badge text and tooltip, padding and flags.
 */
package compose.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

/**
 * By default the tab is enabled and scrollable, with no badge or tooltip.
 */
data class TabSwitchItemImpl(
    override val tabContent: @Composable (TextStyle) -> Unit,
    override val modifier: Modifier = Modifier,
    override val badge: String? = null,
    override val tooltip: (@Composable () -> Unit)? = null,
    override val scrollable: Boolean = true,
    override val enabled: Boolean = true,
    override val contentPadding : PaddingValues = DefaultTabSwitchContentPadding,
    override val content: @Composable () -> Unit
) : TabSwitchItem
