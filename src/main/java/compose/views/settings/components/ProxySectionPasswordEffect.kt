package compose.views.settings.components

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.SettingsManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Loads the stored proxy password on the IO dispatcher when it has not been loaded yet.
fun CoroutineScope.proxySectionPasswordEffect(proxyPasswordIsLoaded: Boolean, settingsManager: SettingsManager, proxyPasswordState: MutableState<String>) {
    // Skipping when already loaded avoids overwriting a password the user has started typing.
    if (!proxyPasswordIsLoaded) {
        launch(Dispatchers.IO) {
            // The state is written from the IO thread once the stored value arrives.
            proxyPasswordState.value = settingsManager.proxyPassword
        }
    }
}
