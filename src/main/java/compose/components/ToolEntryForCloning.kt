/*
 * Value holder that pairs an application id and channel with a name and an icon that may be null.
 */
package compose.components

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.feed.DataUrl

internal data class ToolEntryForCloning(
  val applicationIdAndChannel: ApplicationIdAndChannel,
  val name: String,
  val icon: DataUrl?
)
