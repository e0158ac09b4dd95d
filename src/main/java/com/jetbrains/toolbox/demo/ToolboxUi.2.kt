/*
 * Declares Compose composition locals that let any composable under the application window read
 * shared services, such as managers, the translator and the resource loader, without threading
 * them through every parameter list. Each local is built with compositionLocalOf and a default
 * factory that calls error(), so reading `.current` outside a CompositionLocalProvider that
 * supplies the value throws at runtime. The provider therefore has to wrap the UI tree before any
 * child reads these locals. Because compositionLocalOf tracks reads, supplying a different
 * instance recomposes only the composables that read that local.
 */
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
import compose.ApplicationWindow
import name.kropp.kotlinx.gettext.I18n

/**
 * We provide most of the interface instances to all sub-UI composables
 */
val LocalApplicationWindow: ProvidableCompositionLocal<ApplicationWindow> = compositionLocalOf<ApplicationWindow> { error("No window provided") }
/**
 * When no provider is present, the message passed to error() becomes the text of the thrown
 * IllegalStateException, which is the quickest way to tell which local was left unprovided.
 */
val LocalApplicationManager: ProvidableCompositionLocal<ApplicationManager> = compositionLocalOf<ApplicationManager> { error("ApplicationManager not set") }
val LocalProjectManager: ProvidableCompositionLocal<ProjectManager> = compositionLocalOf<ProjectManager> { error("Local ProjectManager is not set") }
val LocalAccountManager: ProvidableCompositionLocal<AccountManager> = compositionLocalOf<AccountManager> { error("AccountManager not set") }
val LocalOsIntegration: ProvidableCompositionLocal<OSIntegrationManager> = compositionLocalOf<OSIntegrationManager> { error("No OS integration provided") }
val LocalDiskUsage: ProvidableCompositionLocal<ApplicationDiskUsage> = compositionLocalOf<ApplicationDiskUsage> { error("No DiskUsage provided") }
val LocalFeedjetManager: ProvidableCompositionLocal<FeedjetManager> = compositionLocalOf<FeedjetManager> { error("No Feedjet Manager provided") }
/**
 * Holds the gettext-style I18n translator, so any composable that renders translated text needs
 * this local provided before its first composition.
 */
val LocalI18n: ProvidableCompositionLocal<I18n> = compositionLocalOf<I18n> { error("No UI translator provided") }
val LocalExternalResourceLoader: ProvidableCompositionLocal<ExternalResourceLoader> = compositionLocalOf<ExternalResourceLoader> { error("No Resource Loader provided") }
val LocalEnterpriseConfigManager: ProvidableCompositionLocal<EnterpriseConfigManager> = compositionLocalOf<EnterpriseConfigManager> { error("No Enterprise Config Manager provided") }
val LocalEnterpriseInvitationManager: ProvidableCompositionLocal<EnterpriseInvitationManager> = compositionLocalOf<EnterpriseInvitationManager> { error("No Enterprise Config Manager provided") }
val LocalEndUserAgreementManager: ProvidableCompositionLocal<EndUserAgreementManager> = compositionLocalOf<EndUserAgreementManager> { error("No End User Agreement Manager provided") }
val LocalOnboardingManager: ProvidableCompositionLocal<OnboardingManager> = compositionLocalOf<OnboardingManager> { error("No Onboarding Manager provided") }
val LocalOsShellScriptsManager: ProvidableCompositionLocal<OsShellScriptsManager> = compositionLocalOf<OsShellScriptsManager> { error("No Shell Scripts Manager provided") }
/**
 * Any new service exposed to the UI should follow the same pattern: a typed
 * ProvidableCompositionLocal whose default throws. A missing provider then fails loudly instead of
 * yielding null or a silent fallback instance.
 */
val LocalIconManager: ProvidableCompositionLocal<IconManager> = compositionLocalOf<IconManager> { error("No Icon Manager provided") }
