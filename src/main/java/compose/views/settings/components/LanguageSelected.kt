/*
 * Acts as the language selector's plain (UILanguage) -> Unit callback. It first logs the change as
 * a usage-statistics event, then stores the new language in the shared settings.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.UILanguage
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager

import kotlinx.coroutines.flow.update

class LanguageSelected(
    private val statisticsManager: StatisticsManager,
    private val settingsManager: SettingsManager
) : (UILanguage) -> Unit {
    override fun invoke(selectedLanguage: UILanguage) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings, LogLanguageChange(selectedLanguage))
        // update applies the copy against the latest value, replacing only ui.language and keeping
        // every other setting.
        settingsManager.settings.update { s -> s.copy(ui = s.ui.copy(language = selectedLanguage)) }
    }
}
