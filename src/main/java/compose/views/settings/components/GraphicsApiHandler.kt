/*
 * Applies a chosen GraphicsApi by atomically updating the settings flow, copying the settings and
 * their internal block so that only graphicsApi changes. Instances can be passed anywhere a
 * (GraphicsApi) -> Unit callback is expected.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.GraphicsApi
import kotlinx.coroutines.flow.update

class GraphicsApiHandler(private val settingsManager: SettingsManager) : (GraphicsApi) -> Unit {

    override fun invoke(selectedApi: GraphicsApi) {
        settingsManager.settings.update { settings ->
            settings.copy(
                internal = settings.internal.copy(
                    graphicsApi = selectedApi
                )
            )
        }
    }
}
