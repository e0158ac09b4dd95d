/*
 * Pairs a ChannelId key with an enter callback and composable content driven by selection,
 * disabled and uninstall inputs.
 */
package compose.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.ChannelId

data class NewToolItem(val key: ChannelId, val onEnter: () -> Unit, val content: @Composable (isSelected: Boolean, isDisabled: Boolean, onUninstall: (NewToolUninstallInfo) -> Unit) -> Unit)
