/*
 * Draws the gift icon button; a click runs WhatsNewAction with the statistics, navigation, feed
 * item, storage and update data it is given.
 */
package compose.views

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.manager.StorageManager
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.manager.StatisticsManager

import compose.navigation.Navigator

import jewel.IconButton
import jewel.icons.Icon
import jewel.icons.icon.Gift
import jewel.unit

/**
 * The header's gift icon: opens what's new in the current version and records it as shown.
 */
@Composable
internal fun WhatsNewTooltip(
    tooltip: String,
    statisticsManager: StatisticsManager,
    navigator: Navigator,
    latestFeedItem: RemoteFeedItem,
    storageManager: StorageManager,
    selfUpdates: UpdateInfo,
) {
    // The tooltip text is used only as the button's content description. Sizes are in units: a
    // 2.25-unit button holding a 3-unit icon.
    IconButton(
        Icon.Gift,
        onClick = WhatsNewAction(statisticsManager, navigator, latestFeedItem, storageManager, selfUpdates),
        buttonSizeDp = 2.25.unit,
        iconSizeDp = 3.unit,
        contentDescription = tooltip,
    )
}
