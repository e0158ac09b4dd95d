/*
 * Lays out the appearance-and-behaviour settings block: a one-unit-high horizontal row holding the
 * language picker, followed by a toggle that decides whether tools share the chosen language. Both
 * controls read the current SelfSettings from the observed State, so they re-render when settings
 * change. Both write back through settingsManager via small callable classes.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.UILanguage
import com.jetbrains.toolbox.manager.StatisticsManager

import compose.components.form.BooleanPreference
import compose.components.layout.HorizontalZebra
import compose.components.layout.VerticalZebraScope

import jewel.DropdownItem
import jewel.unit

import name.kropp.kotlinx.gettext.I18n

class AppearanceBehaviorContent(
    private val i18n: I18n,
    private val settings: State<SelfSettings>,
    private val items: List<DropdownItem<UILanguage>>,
    private val statisticsManager: StatisticsManager,
    private val settingsManager: SettingsManager,
    private val osIntegrationManager: OSIntegrationManager
) {
    @Composable
    fun Content(zebraScope: VerticalZebraScope) {
        // The row's lambda runs with a HorizontalZebraScope receiver, which is why `this` can be
        // handed to LanguageZebraContent.Content.
        HorizontalZebra(height = 1.unit) {
            LanguageZebraContent(
                items, settings, statisticsManager, settingsManager, i18n, osIntegrationManager
            ).Content(this)
        }
        // The toggle's value comes from settings rather than local state, so it follows whatever
        // LocalizeToolsChanged stores.
        BooleanPreference(
            i18n.tr("Use the same language for all tools"),
            settings.value.tools.localizeTools,
            onChange = LocalizeToolsChanged(settingsManager),
            paddings = PaddingValues(0.dp)
        )
    }
}
