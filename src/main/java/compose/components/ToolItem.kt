/*
 * Bundles a tool's ApplicationIdAndChannel key with an enter callback and composable content that
 * gets two Boolean flags and a ToolUninstallInfo callback.
 */
package compose.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel

data class ToolItem(
	val key: ApplicationIdAndChannel,
	val onEnter: () -> Unit,
	val content: @Composable (Boolean, Boolean, (ToolUninstallInfo) -> Unit) -> Unit
)
