/*
 * Callable that hides one project by atomically updating the settings flow so that the project's
 * path is marked hidden.
 */
package compose.components

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.project.LocalProject
import kotlinx.coroutines.flow.update

internal class HideProjectAction(
    private val settingsManager: SettingsManager,
    private val localProject: LocalProject,
) : () -> Unit {

    override operator fun invoke() {
        settingsManager.settings.update { it.markProjectHidden(localProject.path, true) }
    }
}
