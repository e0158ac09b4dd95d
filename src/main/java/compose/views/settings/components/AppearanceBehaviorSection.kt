/*
 * Renders the appearance and behavior settings section as a column of form fields. It reads the
 * current settings once as Compose state and writes every change back through `update` on the
 * settings flow, copying the immutable settings object with only one field replaced. The service
 * managers come from composition locals. Some fields appear only in certain cases: the theme list
 * depends on system theme support, the update-level radio group on how many levels exist, and the
 * hotkey field on the session type.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.datamodel.Theme
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalThemeManager

import compose.components.form.BooleanPreference
import compose.components.form.Field
import compose.components.form.HotkeyInput
import compose.components.form.DefaultFieldPaddings
import compose.components.layout.VerticalZebra
import compose.jewel.ToggleButtonGroup
import compose.jewel.ToggleButtonItem

import jewel.DropdownItem
import jewel.ItemDropdown
import jewel.Label
import jewel.RadioButtonGroup
import jewel.RadioItem
import jewel.getUnit

import kotlinx.coroutines.flow.update

import unnamed.WARNING_TEXT_COLOR

@Composable
fun AppearanceBehaviorSection(updates: UpdateInfo) {
    // Composition locals are read here, once per composition, so a matching provider must exist
    // higher in the tree.
    val settingsManager = LocalSettingsManager.current
    val statisticsManager = LocalStatisticsManager.current
    val layoutDirection = LocalLayoutDirection.current
    val i18n = LocalI18n.current
    val themeManager = LocalThemeManager.current
    val osIntegrationManager = LocalOsIntegration.current

    // Every control below reads `settings.value` during composition, so any change written to the
    // flow recomposes the section with the new values.
    val settings = settingsManager.settings.collectAsState()

    Field(
        label = {
            Label(i18n.tr("Language:"))
        },
        // The start padding is reused as the end padding, and the top padding is dropped
        paddings = PaddingValues(
            DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            0.getUnit(),
            DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            DefaultFieldPaddings.calculateBottomPadding()
        ),
        input = {
            val items = settings.value.supportedLanguages.map { language ->
                DropdownItem(
                    language,
                    content = { selected -> AppearanceBehaviorLanguageItem(language, i18n)(this, selected) },
                )
            }

            VerticalZebra(
                spacing = 1.5.getUnit(),
            ) {
                // The language dropdown items built above are passed in together with the
                // managers, and `Content` receives the `VerticalZebra` scope as its receiver.
                AppearanceBehaviorContent(i18n, settings, items, statisticsManager, settingsManager, osIntegrationManager).Content(this)
            }
        },
        controlVerticalAlignment = Alignment.Top
    )
    Field(
        label = {
            Label(i18n.tr("Theme:"))
        },
        input = {
            val themes = buildList {
                // The order of the `add` calls sets the button order: Light, then System in the
                // middle when supported, then Dark, giving either three buttons or two.
                add(ToggleButtonItem(value = Theme.Light, caption = i18n.tr("Light")))

                if (themeManager.isSystemThemeSupported()) {
                    add(ToggleButtonItem(value = Theme.System, caption = i18n.tr("System")))
                }

                add(ToggleButtonItem(value = Theme.Dark, caption = i18n.tr("Dark")))
            }

            ToggleButtonGroup(
                settings.value.ui.theme,
                themes,
                onChange = {
                    settingsManager.settings.update { settings ->
                        settings.copy(ui = settings.ui.copy(theme = it))
                    }
                }
            )
        }
    )
    // `update` retries its lambda until the compare-and-set succeeds, so each lambda only builds a
    // copy from the value it is given and has no side effects.
    BooleanPreference(
        i18n.tr("Launch {{appName}} at system startup", "appName" to "Toolbox App"),
        value = settings.value.autostart,
        onChange = { autostart ->
            settingsManager.settings.update {
                it.copy(autostart = autostart)
            }
        }
    )
    // Nested `copy` calls keep the rest of `update` intact and replace only
    // `installAutomatically`.
    BooleanPreference(
        i18n.tr("Update {{appName}} automatically", "appName" to "Toolbox App"),
        value = settings.value.update.installAutomatically,
        onChange = {
            settingsManager.settings.update { settings ->
                settings.copy(update = settings.update.copy(installAutomatically = it))
            }
        }
    )

    // The choice is shown only when there is something to choose between. With levels [A, B] two
    // radio items appear; with zero or one level the whole field is skipped.
    if (updates.filter.levels.size > 1) {
        // The stored quality is matched to a level by `order`, not by equality. If no level has
        // that order, `selectedQualityItem` is null and no item is passed as selected.
        val selectedQuality = settings.value.update.filter.quality

        Field(
            label = {
                Label(i18n.tr("Update to"))
            },
            input = {
                // The last level is highlighted with the warning color
                val warnQuality = updates.filter.levels.last()
                val qualityItems = updates.filter.levels.map {
                    // An empty description becomes null, so only non-empty descriptions are
                    // translated. Only levels whose `order` equals the last level's order get the
                    // warning tint; all others get null.
                    RadioItem(
                        value = it,
                        caption = i18n.tr(it.name),
                        description = it.description.ifEmpty { null }?.let { d -> i18n.tr(d) },
                        iconTint = if (it.order != warnQuality.order) null else WARNING_TEXT_COLOR.current
                    )
                }
                val selectedQualityItem =
                    updates.filter.levels.firstOrNull { it.order == selectedQuality.order }

                RadioButtonGroup(
                    qualityItems,
                    selectedQualityItem,
                    Modifier.padding(start = 20.dp),
                    onChange = {
                        settingsManager.settings.update { settings ->
                            settings.copy(
                                update = settings.update.copy(
                                    filter = settings.update.filter.copy(quality = it)
                                )
                            )
                        }
                    })
            }
        )
    }

    // Turning this off only stores `statistics.enabled = false` in settings, through the same
    // copy-and-update pattern.
    BooleanPreference(
        i18n.tr("Send anonymous usage statistics to JetBrains"),
        value = settings.value.statistics.enabled,
        onChange = { enabled ->
            settingsManager.settings.update {
                // Only the `statistics` sub-object is rebuilt, and its other fields are carried
                // over by `copy`.
                it.copy(
                    statistics = it.statistics.copy(enabled = enabled)
                )
            }
        },
        helpDescription = i18n.tr("More on sending of anonymous usage statistics to JetBrains"),
        helpContent = {
            MaterialTheme(typography = MaterialTheme.typography.copy(body1 = MaterialTheme.typography.body2)) {
                // Inside this block the theme's `body1` style is swapped for `body2`, so the
                // notice's default body text renders in the smaller style.
                AppearanceBehaviorPermissionNotice(i18n)()
            }
        }
    )

    // The global hotkey field is not offered at all in Linux Wayland sessions.
    if (!OS.isLinuxWayland) {
        HotkeyInput(
            label = i18n.tr("Global shortcut to open {{appName}}", "appName" to "Toolbox App"),
            value = settings.value.ui.hotkey,
            onValueChange = { selectedHotkey ->
                settingsManager.settings.update {
                    // The chosen hotkey is stored under `ui`, next to the theme, and every other
                    // `ui` field is kept by `copy`.
                    it.copy(ui = it.ui.copy(hotkey = selectedHotkey))
                }
            }
        )
    }
}
