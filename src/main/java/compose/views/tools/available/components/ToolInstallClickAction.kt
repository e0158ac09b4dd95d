package compose.views.tools.available.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import kotlinx.coroutines.launch

internal class ToolInstallClickAction(
    private val applicationManager: ApplicationManager,
    private val onInstallEvent: () -> Unit,
    private val version: ApplicationManagerModelRemoteFeedItem
) : () -> Unit {
    override fun invoke() {
        // The install runs in the manager's own scope; the event fires without waiting for it.
        applicationManager.launch {
            // Installs the exact build from the feed item, not just the latest for its type.
            applicationManager.installApplication(version.applicationType, version.build)
        }
        // Runs right after the launch returns, so the event fires even if the install later fails
        // or is still running.
        onInstallEvent()
    }
}
