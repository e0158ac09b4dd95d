/*
 * Adapts AvailableToolMetaViewModel.install into a (DistributionId) -> Unit function value that
 * forwards each call unchanged to the held view model.
 */
package compose.views.tools.available

import com.jetbrains.toolbox.viewmodel.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.DistributionId

internal class InstallToolFunction(private val receiver: AvailableToolMetaViewModel) : (DistributionId) -> Unit {
    override fun invoke(distributionId: DistributionId) {
        receiver.install(distributionId)
    }
}
