/*
 * Builds the click handler for the "what's new" header icon and decides whether that icon is
 * visible. The handler logs a usage event, opens the what's-new screen for the given feed item,
 * and stores the current build number. The visibility check reads that stored number back, so one
 * click hides the icon until the build number grows.
 */
package compose.views

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager
import compose.navigation.Navigator
import kotlinx.coroutines.flow.update
import navigation.Screen

/**
 * The expression body returns a lambda, so calling this only builds the handler. Nothing is
 * logged, navigated or stored until the result is invoked.
 */
internal fun WhatsNewAction(
    statisticsManager: StatisticsManager,
    navigator: Navigator,
    currentFeedItem: RemoteFeedItem,
    storageManager: StorageManager,
    selfUpdates: UpdateInfo
) = {
    statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
        action = FusEnums.UIAction.OPEN
        generator = FusEnums.UIGenerator.MOUSE
        // The event carries the currently installed self version.
        withSelf(selfUpdates.current.value)
        source = FusEnums.UISource.HEADER
    }

    navigator.navigate(Screen.WhatsNewInCurrentApp(currentFeedItem))

    if (!Build.isSNAPSHOT) {
        // The update call replaces the stored value atomically, and copy keeps every other field.
        // After this the stored number equals the current build, so the icon check's "less than"
        // test fails and the icon hides. A number that was never stored is null and still shows
        // the icon.
        storageManager.storage.update { storage ->
            storage.copy(
                lastShownWhatsNewBuildNumber = Build.buildNumber
            )
        }
    }
}

// The icon is shown while there is a "what's new" entry, it has not been shown for the current build yet,
// and no self-update is pending.
internal fun shouldShowWhatsNewIcon(
  selfUpdates: UpdateInfo,
  currentFeedItem: RemoteFeedItem?,
  lastShownBuildNumber: BuildNumber?
) =
  currentFeedItem?.whatsNew != null
    && (lastShownBuildNumber?.let { it < Build.buildNumber }) != false
    && !selfUpdates.updateAvailable
