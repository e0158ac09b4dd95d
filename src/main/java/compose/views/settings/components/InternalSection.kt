/*
 * Builds the collapsible "Internal" settings section. Managers come from composition locals, and
 * the settings flow is collected so that every row recomposes when a value changes. Each toggle
 * writes back through MutableStateFlow.update with nested copies, which leaves every other setting
 * untouched. The staging and install-location rows appear only when a signed-in account has an
 * internal email address. The statistics rows are delegated to the InternalSection2_* helpers.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalSnackbarManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums

import compose.components.form.BooleanPreference
import compose.components.form.CollapsibleSection
import compose.components.form.Field
import compose.components.form.DefaultFieldPaddings

import jewel.unit

import kotlinx.coroutines.flow.update

import navigation.LocalNavigator
@Composable
fun InternalSection() {
    val accountManager = LocalAccountManager.current
    // The accounts list is collected as state, so signing in or out re-evaluates this flag. With
    // no accounts, or no matching email, any returns false and the two internal-only rows are
    // hidden.
    val isJBInternal = accountManager.jba.accounts.collectAsState().value.any { account ->
        account.allEmails.any { it.endsWith("@jetbrains.com") }
    }
    val applicationManager = LocalApplicationManager.current
    val settingsManager = LocalSettingsManager.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    val snackbarManager = LocalSnackbarManager.current
    val settings by settingsManager.settings.collectAsState()
    // This scope is tied to the composition, so coroutines launched through it by the statistics
    // helpers are cancelled when the section leaves the screen.
    val scope = rememberCoroutineScope()
    CollapsibleSection(
        text = i18n.tr("Internal"),
        onToggle = {
            statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                action = FusEnums.UIAction.EXPAND_SECTION
                generator = FusEnums.UIGenerator.MOUSE
                section = FusEnums.SelfSettingsSection.INTERNAL
            }
        }
    ) {
        // Start and end padding are resolved for left-to-right regardless of the current
        // direction, and the bottom padding is reduced to 1.unit. This keeps the renderer row
        // tight against the toggles below it.
        Field(
            paddings = PaddingValues(
                DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                DefaultFieldPaddings.calculateTopPadding(),
                DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                1.unit
            ),
            // The renderer: a picker over the APIs available on this OS, applied at the next start.
            label = { InternalSection2_2(i18n)(this) },
            input = { InternalSection2_1(rememberUpdatedState(settings), settingsManager)() }
        )
        BooleanPreference(
            text = i18n.tr("Window mode"),
            value = settings.ui.windowMode,
            onChange = { value ->
                settingsManager.settings.update { it.copy(ui = it.ui.copy(windowMode = value)) }
            }
        )
        if (isJBInternal) {
            BooleanPreference(
                text = "Use staging server",
                value = settings.internal.useStaging,
                onChange = stagingChangeHandler(settingsManager, applicationManager)
            )
            BooleanPreference(
                text = "Use new Install Location",
                value = settings.internal.useNewInstallLocation,
                onChange = newImplChangeHandler(settingsManager)
            )
        }
        BooleanPreference(
            text = i18n.tr("Display build numbers for installed tools"),
            value = settings.internal.showInstalledBuild,
            onChange = { value ->
                settingsManager.settings.update { it.copy(internal = it.internal.copy(showInstalledBuild = value)) }
            }
        )
        BooleanPreference(
            text = i18n.tr("Display build numbers for manually installed tools"),
            value = settings.internal.showManuallyInstalledBuild,
            onChange = { value ->
                settingsManager.settings.update { it.copy(internal = it.internal.copy(showManuallyInstalledBuild = value)) }
            }
        )
        // The arguments are passed positionally, in the same order as the named text, value and
        // onChange above.
        BooleanPreference("Verbose HTTP Logging", settings.internal.verboseHttpLoggingEnabled, { value ->
            settingsManager.settings.update { it.copy(internal = it.internal.copy(verboseHttpLoggingEnabled = value)) }
        })
        // The top padding is fixed at 13.dp to separate this group. Start and end padding here
        // follow the current layout direction.
        Field(
            paddings = PaddingValues(
                DefaultFieldPaddings.calculateStartPadding(LocalLayoutDirection.current),
                13.dp,
                DefaultFieldPaddings.calculateEndPadding(LocalLayoutDirection.current),
                DefaultFieldPaddings.calculateBottomPadding()
            ),
            input = { BasicText(i18n.tr("Internal tools")); testWhatsNewLink(i18n, navigator) }
        )
        Field(
            description = { InternalSection2_11(rememberUpdatedState(settings))(this) },
            input = {
                BasicText(i18n.tr("Statistics"))
                InternalSection2_10(i18n, scope, statisticsManager)(this)
                InternalSection2_12(i18n, scope, statisticsManager, snackbarManager)(this)
            }
        )
        Field(
            description = { BasicText(settings.internal.graphicsApi.toString()) },
            input = { BasicText(i18n.tr("Diagnostics")) }
        )
    }
}
