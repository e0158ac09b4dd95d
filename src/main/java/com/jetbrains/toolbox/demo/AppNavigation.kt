/*
 * Root composable of the window. It wraps the latest app state and update info in State holders
 * and provides the window, navigator, disk usage and every manager of ToolboxUi as composition
 * locals. It then renders one content slot inside them. The slot receives State holders rather
 * than values, so new app state reaches the screens without the slot being rebuilt.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.UpdateInfo
import navigation.LocalNavigator
import navigation.NavigatorImpl

/**
 * Hands every manager of the window to the screens through the composition locals, then shows the
 * navigator's current screen.
 */
@Composable
internal fun ToolboxUi.AppNavigation(
    window: ToolboxUi.ComposeApplicationWindow,
    navigator: NavigatorImpl,
    applicationState: ModelJson,
    diskUsage: ApplicationDiskUsage,
    updateInfo: UpdateInfo,
) {
    // rememberUpdatedState keeps one State object across recompositions and updates its value each
    // time, so readers always see the newest model.
    val state = rememberUpdatedState(applicationState)
    // Same treatment for update info, so the slot reads the current value through the holder.
    val updates = rememberUpdatedState(updateInfo)
    // Keeps saveable UI state per key, so screens can restore what they saved when they are
    // composed again under the same key.
    val stateHolder = rememberSaveableStateHolder()
    // The slot is created and called inside this block, so all of its screens read these provided
    // values.
    CompositionLocalProvider(
        LocalApplicationWindow provides window,
        LocalNavigator provides navigator,
        LocalApplicationManager provides applicationManager,
        LocalProjectManager provides projectManager,
        LocalAccountManager provides accountManager,
        LocalOsIntegration provides osIntegrationManager,
        LocalDiskUsage provides diskUsage,
        LocalFeedjetManager provides feedjetManager,
        LocalI18n provides i18nManager,
        LocalExternalResourceLoader provides resourceLoader,
        LocalEnterpriseConfigManager provides enterpriseConfigManager,
        LocalEnterpriseInvitationManager provides enterpriseInvitationManager,
        LocalEndUserAgreementManager provides endUserAgreementManager,
        LocalOnboardingManager provides onboardingManager,
        LocalOsShellScriptsManager provides osShellScriptsManager,
        LocalIconManager provides iconManager,
        LocalServiceManager provides serviceManager,
        LocalSettingsManager provides settingsManager,
        LocalSnackbarManager provides snackbarManager,
        LocalStatisticsManager provides statisticsManager,
        LocalStorageManager provides storageManager,
        LocalThemeManager provides themeManager,
        LocalToolManager provides toolManager,
        LocalUpdateManager provides updateManager,
    ) {
        // Built once per state holder and kept across recompositions. Later changes come through
        // the State objects, so no new slot is needed.
        val slot = remember(stateHolder) { ToolboxWindowContentSlot(this, stateHolder, state, updates) }
        slot(PaddingValues())
    }
}
