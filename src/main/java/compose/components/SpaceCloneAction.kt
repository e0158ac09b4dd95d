/*
 * Suspends while it starts the chosen application and channel with a checkout URL, which asks the
 * application to clone the remote project's Git repository with the Git plugin required.
 */
package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.project.RemoteProject

internal class SpaceCloneAction(
  private val applicationManager: ApplicationManager,
  private val item: ToolEntryForCloning,
  private val project: RemoteProject,
) {
  suspend operator fun invoke() {
    applicationManager.startApplication(
      item.applicationIdAndChannel.applicationId, item.applicationIdAndChannel.channelId,
      listOf("jetbrains://idea/checkout/git?checkout.repo=${project.remoteUrl}&idea.required.plugins.id=Git4Idea")
    )
  }
}
