/*
 * Builds the language row: a Select listing the given items with the current settings language
 * marked, and a fading help block that is visible only while that language is community-supported.
 * Picking an item runs LanguageSelected, which logs and saves the choice. The resulting settings
 * change then drives both the marked item and the help visibility, since both read settings.value.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.UILanguage
import com.jetbrains.toolbox.manager.StatisticsManager

import compose.components.decorations.FastFadeInOut
import compose.components.layout.HorizontalZebraScope

import jewel.DropdownItem
import jewel.Select

import name.kropp.kotlinx.gettext.I18n

class LanguageZebraContent(
    private val items: List<DropdownItem<UILanguage>>,
    private val settings: State<SelfSettings>,
    private val statisticsManager: StatisticsManager,
    private val settingsManager: SettingsManager,
    private val i18n: I18n,
    private val osIntegrationManager: OSIntegrationManager
) {
    @Composable
    fun Content(zebraScope: HorizontalZebraScope) {
        Select(
            items = items,
            selected = settings.value.ui.language,
            onSelectedItemChange = LanguageSelected(statisticsManager, settingsManager)
        )

        // Help about community translations is shown only for community-supported languages
        FastFadeInOut(settings.value.ui.language.isCommunity,) {
            // `this` is the AnimatedVisibilityScope from FastFadeInOut's content lambda, matching
            // CommunityTranslationHelp.Content's parameter.
            CommunityTranslationHelp(i18n, osIntegrationManager).Content(this)
        }
    }
}
