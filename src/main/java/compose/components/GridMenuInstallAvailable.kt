/*
 * Suspend callback from a grid menu that installs an available remote feed build through the
 * application manager.
 */
package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.feed.RemoteFeedItem
import kotlinx.coroutines.CoroutineScope

internal class GridMenuInstallAvailable(
    private val applicationManager: ApplicationManager,
    private val availableVersion: RemoteFeedItem
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Type and build are both read from the same feed item.
        applicationManager.installApplication(
            availableVersion.applicationType,
            availableVersion.build
        )
    }
}
