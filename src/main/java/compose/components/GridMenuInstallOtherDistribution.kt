/*
 * Callback that fills a UIToolAction with an install-one-more-instance event for one distribution,
 * triggered by mouse from the other versions list.
 */
package compose.components

import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.fus.FusFieldDescriptions.UIToolAction
import com.jetbrains.toolbox.viewmodel.DistributionId

internal class GridMenuInstallOtherDistribution(private val distributionId: DistributionId) :
    (UIToolAction) -> Unit {
    override fun invoke(toolAction: UIToolAction) {
        with(toolAction) {
            // Fields are set on the passed action in place, and any values already there are
            // overwritten.
            action = UIAction.INSTALL_ONE_MORE_INSTANCE
            generator = UIGenerator.MOUSE
            tool = distributionId.toolId
            build = distributionId.buildNumber
            source = UISource.OTHER_VERSIONS
        }
    }
}
