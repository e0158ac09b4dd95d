/*
 * Fills a UIToolAction event for an additional link as a mouse-generated open. The tool comes from
 * the feed item's application type.
 */
package compose.components

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

class AdditionalLinkOpenLogger(
	private val feedItem: ApplicationManagerModelRemoteFeedItem,
	private val additionalLink: ProductOverviewAdditionalLink
) : (FusFieldDescriptions.UIToolAction) -> Unit {
	override fun invoke(event: FusFieldDescriptions.UIToolAction) {
		event.action = FusEnums.UIAction.OPEN
		event.generator = FusEnums.UIGenerator.MOUSE
		event.tool = feedItem.applicationType
		// The link type is read from each link, whereas FeedItemOpenLogger always writes homepage.
		event.linkType = additionalLink.type
	}
}
