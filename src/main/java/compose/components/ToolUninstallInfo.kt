/*
 * Immutable value naming a tool, its application type and channel id. Unless given, remove
 * defaults to false and eventGenerator to MOUSE.
 */
package compose.components

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.fus.FusEnums

data class ToolUninstallInfo(
	val name: String,
	val applicationType: ApplicationType,
	val channelId: String,
	val remove: Boolean = false,
	val eventGenerator: FusEnums.UIGenerator = FusEnums.UIGenerator.MOUSE
)
