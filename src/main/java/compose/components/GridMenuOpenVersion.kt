/*
 * Callback that fills a UIToolAction with a mouse-triggered open event from the tool versions list
 * for a remote feed item.
 */
package compose.components

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.fus.FusFieldDescriptions.UIToolAction

internal class GridMenuOpenVersion(private val availableVersion: RemoteFeedItem) :
    (UIToolAction) -> Unit {
    override fun invoke(toolAction: UIToolAction) {
        with(toolAction) {
            action = UIAction.OPEN
            generator = UIGenerator.MOUSE
            source = UISource.TOOL_VERSIONS
            // withTool takes the model type, so the feed item is converted before it is passed.
            withTool(ApplicationManagerModelRemoteFeedItem.fromFeedItem(availableVersion))
        }
    }
}
