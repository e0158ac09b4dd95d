/*
 * Callback that fills a UIToolAction with an install-one-more-instance event from the other
 * versions list, for a feed item rather than a distribution id.
 */
package compose.components

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.fus.FusFieldDescriptions.UIToolAction

internal class GridMenuInstallOtherVersion(private val item: ApplicationManagerModelRemoteFeedItem) :
    (FusFieldDescriptions.UIToolAction) -> Unit {
    override fun invoke(toolAction: UIToolAction) {
        with(toolAction) {
            action = UIAction.INSTALL_ONE_MORE_INSTANCE
            generator = UIGenerator.MOUSE
            // Tool and build are taken straight from the feed item's application type and build.
            tool = item.applicationType
            build = item.build
            source = UISource.OTHER_VERSIONS
        }
    }
}
