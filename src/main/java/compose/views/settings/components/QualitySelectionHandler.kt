/*
 * Applies a chosen application quality to the update filter held in the settings state.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.feed.ApplicationQuality
import kotlinx.coroutines.flow.update

internal class QualitySelectionHandler(private val settingsManager: SettingsManager): (ApplicationQuality) -> Unit {
    override fun invoke(selectedQuality: ApplicationQuality) {
        // The state flow's update swaps the value atomically, and the nested copy calls change
        // only the filter's quality.
        settingsManager.settings.update { settings ->
            settings.copy(
                update = settings.update.copy(
                    filter = settings.update.filter.copy(quality = selectedQuality)
                )
            )
        }
    }
}
