/*
 * Callable object that stores a chosen proxy type into the settings flow, changing only proxy.type
 * and keeping every other field.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.ProxyType
import kotlinx.coroutines.flow.update

internal class ProxyTypeSelected(private val settingsManager: SettingsManager) : (ProxyType) -> Unit {
  override fun invoke(selectedType: ProxyType) {
    settingsManager.settings.update {
      it.copy(
        proxy = it.proxy.copy(
          type = selectedType
        )
      )
    }
  }
}
