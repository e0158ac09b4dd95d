/*
 * Suspend callback from a grid menu that installs the build named by a distribution id.
 */
package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.viewmodel.DistributionId
import kotlinx.coroutines.CoroutineScope

internal class GridMenuInstallDistribution(
    private val applicationManager: ApplicationManager,
    private val distributionId: DistributionId
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Tool id and build number are passed without unwrapping their values.
        applicationManager.installApplication(distributionId.toolId, distributionId.buildNumber)
    }
}
