/*
 * Fills a UIToolAction event for a feed item as a mouse-generated open tagged with the item's
 * application type.
 */
package compose.components

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

class FeedItemOpenLogger(
	private val feedItem: ApplicationManagerModelRemoteFeedItem
) : (FusFieldDescriptions.UIToolAction) -> Unit {
	override fun invoke(event: FusFieldDescriptions.UIToolAction) {
		event.action = FusEnums.UIAction.OPEN
		event.generator = FusEnums.UIGenerator.MOUSE
		event.tool = feedItem.applicationType
		// Fixed value, so every event from this logger reports homepage whatever the item.
		event.linkType = "homepage"
	}
}
