/*
 * Fills a UIToolAction event for a tool link as a mouse-generated open. Tool and link type both
 * come from ToolLinkViewState rather than a feed item.
 */
package compose.components

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.viewmodel.ToolLinkViewState

class ToolLinkOpenLogger(
	private val link: ToolLinkViewState
) : (FusFieldDescriptions.UIToolAction) -> Unit {
	override fun invoke(event: FusFieldDescriptions.UIToolAction) {
		event.action = FusEnums.UIAction.OPEN
		event.generator = FusEnums.UIGenerator.MOUSE
		event.tool = link.toolId
		event.linkType = link.type
	}
}
