/*
 * Suspend callback that installs one fixed build of an application type through the application
 * manager when a grid item triggers it.
 */
package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.coroutines.CoroutineScope

internal class GridItemInstallApplication(
    private val applicationManager: ApplicationManager,
    private val applicationType: ApplicationType,
    private val availableBuild: BuildNumber
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is not used.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        applicationManager.installApplication(applicationType, availableBuild)
    }
}
