/*
 * Computes a tool's display name on each call by finding the entry whose application type and
 * channel both match the settings' idAndChannel.
 */
package navigation

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

class InstalledToolNameProvider(
  private val containingCollection: List<ApplicationManagerModelLocalEntryModel>,
  private val settings: Screen.InstalledToolSettings
) : () -> String {


  override fun invoke(): String {

    // Returns an empty name if no entry matches both application type and channel.
    val tool = containingCollection.firstOrNull { installedTool ->
      installedTool.feedItem.applicationType == settings.idAndChannel.applicationId
        && installedTool.channelId == settings.idAndChannel.channelId
    } ?: return ""
    val customName = tool.settings?.customName

    // A null or empty custom name falls back to the feed item's name and version.
    return if (customName.isNullOrEmpty()) tool.feedItem.nameAndVersion
    else customName
  }
}
