/*
 * Counterpart of AdditionalLinkOpenAction for the feed item itself: invoking it passes
 * toolOpenWebsite and a FeedItemOpenLogger to the statistics logger.
 */
package compose.components

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager

class FeedItemOpenAction(
	private val statisticsManager: StatisticsManager,
	private val feedItem: ApplicationManagerModelRemoteFeedItem
) : () -> Unit {
	override fun invoke() {
		statisticsManager.logger.logVararg(
			Fus.Counters.UI.toolOpenWebsite,
			FeedItemOpenLogger(feedItem)
		)
	}
}
