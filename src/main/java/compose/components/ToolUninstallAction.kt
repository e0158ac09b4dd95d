/*
 * Passes the entry's name, application type and channel to onUninstalling as a ToolUninstallInfo.
 * Nothing is uninstalled here.
 */
package compose.components

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

/** Asks for the uninstall confirmation of a listed tool; the dialog does the uninstall. */
internal class ToolUninstallAction(
    private val onUninstalling: (ToolUninstallInfo) -> Unit,
    private val entry: ApplicationManagerModelLocalEntryModel,
) : () -> Unit {
    override fun invoke() {
        onUninstalling(ToolUninstallInfo(entry.feedItem.name, entry.feedItem.applicationType, entry.channelId))
    }
}
