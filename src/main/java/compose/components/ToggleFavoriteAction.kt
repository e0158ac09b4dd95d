/*
 * Handler that toggles a project's favorite state by writing the inverse of the project's current
 * favorite flag into the settings flow, keyed by the project's path.
 */
package compose.components

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.project.LocalProject
import kotlinx.coroutines.flow.update

internal class ToggleFavoriteAction(
    private val settingsManager: SettingsManager,
    private val localProject: LocalProject,
) : () -> Unit {

    override operator fun invoke() {
        settingsManager.settings.update {
            it.markProjectFavorite(
                path = localProject.path,
                favorite = !localProject.favorite
            )
        }
    }
}
