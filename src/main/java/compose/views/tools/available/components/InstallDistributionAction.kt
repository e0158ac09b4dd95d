/*
 * Binds an install callback to one footer's state, giving a no-argument action to run later.
 */
package compose.views.tools.available.components

import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.ToolInstallFooterViewState

private class InstallDistributionAction(
    private val install: (DistributionId) -> Unit,
    private val installFooter: ToolInstallFooterViewState
) : () -> Unit {
    override fun invoke() {
        // The distribution id is read on each call.
        install(installFooter.distributionId)
    }
}
