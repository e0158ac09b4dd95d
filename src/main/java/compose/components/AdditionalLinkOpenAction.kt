/*
 * Action whose invoke hands the toolOpenWebsite counter and a fresh AdditionalLinkOpenLogger to
 * statisticsManager.logger.logVararg. The logger fills the event from the feed item and the chosen
 * link.
 */
package compose.components

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager

class AdditionalLinkOpenAction(
	private val statisticsManager: StatisticsManager,
	private val feedItem: ApplicationManagerModelRemoteFeedItem,
	private val additionalLink: ProductOverviewAdditionalLink
) : () -> Unit {
	override fun invoke() {
		statisticsManager.logger.logVararg(
			Fus.Counters.UI.toolOpenWebsite,
			AdditionalLinkOpenLogger(feedItem, additionalLink)
		)
	}
}
