package compose.components

import com.jetbrains.toolbox.ApplicationManager
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend lambda with a CoroutineScope receiver that installs the given build; the scope is
 * received but unused.
 */
internal class GridItemInstallApplication(
    private val applicationManager: ApplicationManager,
    private val applicationType: String,
    private val availableBuild: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        applicationManager.installApplication(applicationType, availableBuild)
    }
}
