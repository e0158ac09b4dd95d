/*
 * Applies a typed username by replacing the settings flow value with a copy whose proxy auth
 * username is changed. Every other setting keeps its current value.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import kotlinx.coroutines.flow.update

internal class ProxyUsernameChanged(
    private val settingsManager: SettingsManager
) : (String) -> Unit {

    override operator fun invoke(username: String) {
        settingsManager.settings.update {
            it.copy(
                proxy = it.proxy.copy(
                    auth = it.proxy.auth.copy(
                        username = username,
                    )
                )
            )
        }
    }
}
