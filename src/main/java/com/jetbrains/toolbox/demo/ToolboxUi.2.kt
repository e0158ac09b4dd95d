package com.jetbrains.toolbox.demo

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.EndUserAgreementManager
import com.jetbrains.toolbox.ExternalResourceLoader
import com.jetbrains.toolbox.FeedjetManager
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.OsShellScriptsManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.ThemeManager
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.project.IconManager
import com.jetbrains.toolbox.datamodel.project.ProjectManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.manager.OnboardingManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import compose.ApplicationWindow
import kotlinx.coroutines.MainScope
import name.kropp.kotlinx.gettext.I18n

/**
 * We provide most of the interface instances to all sub-UI composables
 */
val LocalApplicationWindow: ProvidableCompositionLocal<ApplicationWindow> = compositionLocalOf<ApplicationWindow> { error("No window provided") }
/**
 * Each default lambda runs only when a composable reads the local and no enclosing
 * CompositionLocalProvider supplies a value. The error defaults make that read throw, so a screen
 * must be wrapped by a provider for this manager before it is composed.
 */
val LocalApplicationManager: ProvidableCompositionLocal<ApplicationManager> = compositionLocalOf<ApplicationManager> { error("ApplicationManager not set") }
val LocalProjectManager: ProvidableCompositionLocal<ProjectManager> = compositionLocalOf<ProjectManager> { error("Local ProjectManager is not set") }
val LocalAccountManager: ProvidableCompositionLocal<AccountManager> = compositionLocalOf<AccountManager> { error("AccountManager not set") }
val LocalOsIntegration: ProvidableCompositionLocal<OSIntegrationManager> = compositionLocalOf<OSIntegrationManager> { error("No OS integration provided") }
/**
 * Unlike the error defaults, this one builds a fresh SettingsManager on a new MainScope when
 * nothing is provided. An unprovided read therefore gets a separate instance instead of the one
 * the rest of the UI shares.
 */
val LocalSettingsManager: ProvidableCompositionLocal<SettingsManager> = compositionLocalOf<SettingsManager> { SettingsManager(scope = MainScope()) }
val LocalStorageManager: ProvidableCompositionLocal<StorageManager> = compositionLocalOf<StorageManager> { StorageManager() }
val LocalUpdateManager: ProvidableCompositionLocal<UpdateManager> = compositionLocalOf<UpdateManager> { UpdateManager() }
val LocalDiskUsage: ProvidableCompositionLocal<ApplicationDiskUsage> = compositionLocalOf<ApplicationDiskUsage> { error("No DiskUsage provided") }
val LocalFeedjetManager: ProvidableCompositionLocal<FeedjetManager> = compositionLocalOf<FeedjetManager> { error("No Feedjet Manager provided") }
/**
 * Falls back to a new ThemeManager on its own MainScope rather than throwing, so theme reads still
 * work in a composition that has no provider.
 */
val LocalThemeManager: ProvidableCompositionLocal<ThemeManager> = compositionLocalOf<ThemeManager> { ThemeManager(MainScope()) }
val LocalI18n: ProvidableCompositionLocal<I18n> = compositionLocalOf<I18n> { error("No UI translator provided") }
/**
 * The fallback creates a new SnackbarManager on its own MainScope, so snackbars posted through an
 * unprovided instance go to that instance and not to the one used elsewhere.
 */
val LocalSnackbarManager: ProvidableCompositionLocal<SnackbarManager> = compositionLocalOf<SnackbarManager> { SnackbarManager(MainScope()) }
val LocalExternalResourceLoader: ProvidableCompositionLocal<ExternalResourceLoader> = compositionLocalOf<ExternalResourceLoader> { error("No Resource Loader provided") }
val LocalStatisticsManager: ProvidableCompositionLocal<StatisticsManager> = compositionLocalOf<StatisticsManager> { StatisticsManager(MainScope()) }
val LocalEnterpriseConfigManager: ProvidableCompositionLocal<EnterpriseConfigManager> = compositionLocalOf<EnterpriseConfigManager> { error("No Enterprise Config Manager provided") }
/**
 * The error text names the config manager, but this local holds the invitation manager, so a
 * missing provider here is reported with that message.
 */
val LocalEnterpriseInvitationManager: ProvidableCompositionLocal<EnterpriseInvitationManager> = compositionLocalOf<EnterpriseInvitationManager> { error("No Enterprise Config Manager provided") }
val LocalServiceManager: ProvidableCompositionLocal<ServiceManager> = compositionLocalOf<ServiceManager> { ServiceManager(MainScope()) }
val LocalEndUserAgreementManager: ProvidableCompositionLocal<EndUserAgreementManager> = compositionLocalOf<EndUserAgreementManager> { error("No End User Agreement Manager provided") }
val LocalOnboardingManager: ProvidableCompositionLocal<OnboardingManager> = compositionLocalOf<OnboardingManager> { error("No Onboarding Manager provided") }
val LocalOsShellScriptsManager: ProvidableCompositionLocal<OsShellScriptsManager> = compositionLocalOf<OsShellScriptsManager> { error("No Shell Scripts Manager provided") }
val LocalToolManager: ProvidableCompositionLocal<ToolManager> = compositionLocalOf<ToolManager> { ToolManager(MainScope()) }
val LocalIconManager: ProvidableCompositionLocal<IconManager> = compositionLocalOf<IconManager> { error("No Icon Manager provided") }
/**
 * Defaults to false, so code reading this local sees a non-testing environment unless a provider
 * in the same file sets it, because the local is private.
 */
private val LocalTestingEnvironment: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }
