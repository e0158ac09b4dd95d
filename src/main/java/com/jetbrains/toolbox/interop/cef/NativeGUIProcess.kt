/*
 * Builds the whole desktop application at startup and returns the entry point that the native
 * launcher talks to. createToolboxServices creates each service in dependency order and passes a
 * small set of shared instances (storage, settings, keychain, UI state, i18n, download, progress
 * and statistics managers) into the constructors of the services that follow. If the OS
 * integration step reports that this run only integrated the app into the system, the function
 * saves settings and returns early with a bare API. Otherwise it starts the long-running
 * coroutines, builds the UI, tray icon and global hotkey, and returns a NativeApi that routes
 * protocol links and command-line arguments. localToolsProvider picks the per-OS tool detector and
 * logs every list of tools it emits.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.ApplicationDiskUsageImpl
import com.jetbrains.toolbox.ApplicationFeedDownloader
import com.jetbrains.toolbox.ApplicationFeedJSONLoader
import com.jetbrains.toolbox.ApplicationFilters
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.AutoUpdateManager
import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CertificateManagerImpl
import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.DetectedApplicationsFeed
import com.jetbrains.toolbox.DownloadManagerImpl
import com.jetbrains.toolbox.EndUserAgreementManagerImpl
import com.jetbrains.toolbox.FeedjetManagerImpl
import com.jetbrains.toolbox.FleetManager
import com.jetbrains.toolbox.FleetProtocolHandler
import com.jetbrains.toolbox.GlobalHotkey
import com.jetbrains.toolbox.HostResolver
import com.jetbrains.toolbox.IntelliJSettings
import com.jetbrains.toolbox.InternalModeProtocolHandler
import com.jetbrains.toolbox.JetBrainsAnalyticsImpl
import com.jetbrains.toolbox.JetBrainsProtocolHandler
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsActiveHandler
import com.jetbrains.toolbox.LocalApplicationsFeed
import com.jetbrains.toolbox.LocalApplicationsHistoryHolderImpl
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.LoggingNotifications
import com.jetbrains.toolbox.NotificationsLinux
import com.jetbrains.toolbox.NotificationsMac
import com.jetbrains.toolbox.NotificationsWindows
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.OSIntegrationManagerImpl
import com.jetbrains.toolbox.OnboardingManagerImpl
import com.jetbrains.toolbox.PerformanceMetricsImpl
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.ProjectCache
import com.jetbrains.toolbox.ProtocolHandler
import com.jetbrains.toolbox.ReSharperInstaller
import com.jetbrains.toolbox.RemoteApplications
import com.jetbrains.toolbox.ResourceLoader
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.SignatureManager
import com.jetbrains.toolbox.SpaceAppAutoUpdateDisabler
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.StorageManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.UninstallFeedbackHandler
import com.jetbrains.toolbox.UpdateManagerImpl
import com.jetbrains.toolbox.UpdateManagerApplicationsFilter
import com.jetbrains.toolbox.UpdateManagerLocalApplicationsFilter
import com.jetbrains.toolbox.VisualStudioApplicationsFilter
import com.jetbrains.toolbox.Webserver
import com.jetbrains.toolbox.WindowsFileAssociationsUpdater
import com.jetbrains.toolbox.accounts.AccountManagerImpl
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.client.SecurityCodeProvider
import com.jetbrains.toolbox.accounts.oauth.jba.JetBrainsAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceDetailsProvider
import com.jetbrains.toolbox.accounts.oauth.space.SpaceInstanceVerifier
import com.jetbrains.toolbox.accounts.oauth.space.SpaceLoginProtocolHandler
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelBuilder
import com.jetbrains.toolbox.datamodel.GraphicsApi
import com.jetbrains.toolbox.datamodel.ModelHolder
import com.jetbrains.toolbox.datamodel.UILanguage
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.datamodel.project.RemoteProject
import com.jetbrains.toolbox.datamodel.settings.CustomNameSettingsModelSectionProvider
import com.jetbrains.toolbox.datamodel.settings.IntelliJSettingsModelSectionProvider
import com.jetbrains.toolbox.datamodel.settings.OSShellLaunchersSettingsModelSectionProvider
import com.jetbrains.toolbox.datamodel.settings.ReSharperSettingsModelSectionProvider
import com.jetbrains.toolbox.demo.ToolboxUi
import com.jetbrains.toolbox.enterprise.EnterpriseAppVersionChecker
import com.jetbrains.toolbox.enterprise.EnterpriseApplicationHandler
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManagerImpl
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManagerImpl
import com.jetbrains.toolbox.enterprise.EnterpriseNotificationManager
import com.jetbrains.toolbox.enterprise.EnterprisePluginManager
import com.jetbrains.toolbox.enterprise.EnterpriseVmOptionsManager
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseAccountProviderImpl
import com.jetbrains.toolbox.enterprise.filter.FeedFilterManagerImpl
import com.jetbrains.toolbox.entry.AppNativeApi
import com.jetbrains.toolbox.feed.Capabilities
import com.jetbrains.toolbox.feed.FeedLocationProvider
import com.jetbrains.toolbox.feed.LinkUpdater
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.LocalizationApplicationHandler
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxyImpl
import com.jetbrains.toolbox.intellij.IntellijAddressParser
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.intellij.notification.IdeNotificationsProvider
import com.jetbrains.toolbox.intellij.notification.IntelliJUpdateNotifier
import com.jetbrains.toolbox.intellij.notification.processor.IdeConnector
import com.jetbrains.toolbox.intellij.notification.processor.IdeResponseManager
import com.jetbrains.toolbox.intellij.notification.processor.IdeRestartNotificationProcessor
import com.jetbrains.toolbox.intellij.notification.processor.IdeUpdateNotificationProcessor
import com.jetbrains.toolbox.intellij.notification.processor.NotificationProcessor
import com.jetbrains.toolbox.interop.Win32RegistryImpl
import com.jetbrains.toolbox.interop.logsDirectory
import com.jetbrains.toolbox.keychain.KeychainImpl
import com.jetbrains.toolbox.manager.Cache
import com.jetbrains.toolbox.manager.LocalToolsProvider
import com.jetbrains.toolbox.manager.ToolViewManagerImpl
import com.jetbrains.toolbox.manager.tool.ToolUninstaller
import com.jetbrains.toolbox.managers.CacheManagerImpl
import com.jetbrains.toolbox.managers.FeedProviderImpl
import com.jetbrains.toolbox.managers.ServiceManagerImpl
import com.jetbrains.toolbox.managers.ToolManagerImpl
import com.jetbrains.toolbox.managers.launcher.LinuxToolLauncher
import com.jetbrains.toolbox.managers.launcher.MacOSToolLauncher
import com.jetbrains.toolbox.managers.launcher.ToolLauncher
import com.jetbrains.toolbox.managers.launcher.WindowsToolLauncher
import com.jetbrains.toolbox.projects.ProjectManagerImpl
import com.jetbrains.toolbox.projects.local.IconManagerImpl
import com.jetbrains.toolbox.projects.local.IntelliJProjectSource
import com.jetbrains.toolbox.projects.local.VisualStudioProjectSource
import com.jetbrains.toolbox.projects.local.helper.IntellijProjectDetector
import com.jetbrains.toolbox.projects.local.helper.OpenItemManager
import com.jetbrains.toolbox.projects.remote.SpaceProjectSource
import com.jetbrains.toolbox.projects.remote.SpaceVcsInfoProvider
import com.jetbrains.toolbox.services.DataloreServiceGeneratorImpl
import com.jetbrains.toolbox.services.ServiceGeneratorImpl
import com.jetbrains.toolbox.services.SpaceServiceGeneratorImpl
import com.jetbrains.toolbox.shell.OSShellLaunchers
import com.jetbrains.toolbox.shell.OSShellLaunchersEvents
import com.jetbrains.toolbox.shell.OsShellScriptsManagerImpl
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.theme.ThemeManagerImpl
import com.jetbrains.toolbox.tools.provider.LinuxLocalToolsProvider
import com.jetbrains.toolbox.tools.provider.MacOsLocalToolsProvider
import com.jetbrains.toolbox.tools.provider.WindowsLocalToolsProvider
import com.jetbrains.toolbox.tools.unininstaller.LinuxToolUninstaller
import com.jetbrains.toolbox.tools.unininstaller.MacOsToolUninstaller
import com.jetbrains.toolbox.tools.unininstaller.WindowsToolUninstaller
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.deviceId
import com.jetbrains.toolbox.userIdOnMachine
import com.jetbrains.toolbox.buildCapabilitiesByTemplate
import com.jetbrains.toolbox.dumpCapabilities

import compose.SnackbarManagerImpl

import java.io.File
import java.util.Locale

import javax.swing.SwingUtilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.ListSerializer
import kotlin.jvm.internal.Ref

import okio.Path.Companion.toOkioPath

import org.tinylog.kotlin.Logger

import unnamed.TrayIcon

/**
 * Creates all toolbox services and returns the native API.
 */
fun createToolboxServices(commandLine: CommandLine): AppNativeApi {
  // Tells JNA to load its native library without unpacking it from the jar. Like the properties
  // below, it is set before any other code runs so that later library initialisation reads it.
  System.setProperty("jna.nounpack", "true")
  // kotlinx.coroutines reads these scheduler and parallelism properties when its dispatchers first
  // initialise. They therefore have to be set before any coroutine or Dispatchers reference in
  // this startup path, and changing them later has no effect.
  System.setProperty("kotlinx.coroutines.io.parallelism", "256")
  System.setProperty("kotlinx.coroutines.scheduler.core.pool.size", "2")
  System.setProperty("kotlinx.coroutines.scheduler.keep.alive.sec", "10")
  System.setProperty("kotlinx.coroutines.scheduler.blocking.parallelism", "64")
  System.setProperty("kotlinx.coroutines.default.parallelism", "64")

  // Logs the parsed command line together with the process id, so that log lines from a
  // startup-tasks run can be told apart from the main run.
  Logger.debug("Command line: $commandLine, pid: ${OS.PID}")

  // Combines the update-manager filter and the Visual Studio filter. ModelHolder applies them
  // further down.
  val applicationFilters = ApplicationFilters(
    UpdateManagerApplicationsFilter(),
    VisualStudioApplicationsFilter()
  )


  val appLocalDataLocationFile = StandardPaths.appLocalDataLocationFile
  // The directory must exist before the storage, settings, accounts and cache JSON files below are
  // created inside it. mkdirs simply returns false when the directory is already there.
  appLocalDataLocationFile.mkdirs()

  // The path is composed with the imported div operator. The OS integration manager receives this
  // log path.
  val logFile = logsDirectory / "toolbox.log"

  val osIntegrationManager = OSIntegrationManagerImpl.create(commandLine, logFile)

  // The second argument is true when the run is in install mode or in system-integration mode.
  // That is the same kind of run that can end early at performStartupTasks.
  val storage = StorageManagerImpl(appLocalDataLocationFile / ".storage.json", commandLine.isInstallMode() || commandLine.isIntegrateIntoSystem())

  // The backend is chosen from the data directory and the keychain preference saved last time. The
  // preference is empty on the first run.
  val keychainImplementation =
    selectBackend(StandardPaths.appLocalDataLocationFile, storage.storage.value.preferredKeychain)
  val keychain = KeychainImpl(keychainImplementation)
  // Writes the backend that was actually chosen back into storage, so the next start asks for the
  // same backend. The flow's update retries the copy if another writer changed the value at the
  // same time.
  storage.storage.update { it.copy(preferredKeychain = keychain.backend) }


  // This single ChannelSettingsManager instance is shared by the shell scripts manager, the model
  // builder, several handlers, and the first entry of the activation handler list.
  val appConfig = ChannelSettingsManager()

  val endUserAgreementManager = EndUserAgreementManagerImpl()

  val shellEnvironment = ShellEnvironment()
  val osShellScriptsManagers = OsShellScriptsManagerImpl(shellEnvironment, osIntegrationManager, appConfig)

  // Settings are stored in .settings.json next to storage. They depend on the keychain and on the
  // shell scripts manager, so those are built first.
  val settingsManager =
    SettingsManagerImpl(appLocalDataLocationFile / ".settings.json", storage, keychain, osShellScriptsManagers)

  val onboardingManager = OnboardingManagerImpl(storage)
  // The language is matched only until technical onboarding is finished. After that, a language
  // the user picked is never overwritten by the OS locale.
  if (!onboardingManager.technicalOnboardingFinished.value) {
    // try setting the default language of the user based on their OS settings
    val systemLocale = Locale.getDefault()
    // Takes the first supported language that matches. A match is either the exact system locale,
    // or a language-only entry, or the entry whose country is the Simplified Chinese country, if
    // its language equals the system language. Example: system de_AT matches a plain "de" entry,
    // and system zh_TW matches the zh_CN entry by language. If nothing matches, the result is EN.
    val matchedUsersLanguage =
      settingsManager.settings.value.supportedLanguages.firstOrNull {
        it.locale == systemLocale ||
          ((it.locale.country.isNullOrEmpty() || it.locale.country == Locale.SIMPLIFIED_CHINESE.country) &&
            it.locale.language == systemLocale.language)
      } ?: UILanguage.EN

    // English is treated as the default, so the settings are written only when a different
    // language was matched.
    if (matchedUsersLanguage != UILanguage.EN) {
      settingsManager.settings.update { settings -> settings.copy(ui = settings.ui.copy(language = matchedUsersLanguage)) }
    }
  }

  val uiGlobalState = UIGlobalState()

  // Picks the notification backend for the current OS. Any other OS falls back to notifications
  // that are only logged.
  val notificationsManager: Notifications = when {
    OS.isLinux   -> NotificationsLinux(uiGlobalState)
    OS.isWindows -> NotificationsWindows(uiGlobalState)
    OS.isMac     -> NotificationsMac(uiGlobalState)
    else         -> LoggingNotifications()
  }

  // The certificate manager is built before the enterprise config and download managers because
  // both of them take it.
  val certificateManager = CertificateManagerImpl(settingsManager, uiGlobalState)

  val enterpriseConfigManager = EnterpriseConfigManagerImpl(certificateManager)

  val toolboxDownloadManager = DownloadManagerImpl(settingsManager, certificateManager, uiGlobalState)

  val i18nManager = I18nManager(settingsManager)

  // The local applications feed gets the notifications backend chosen above, so its messages use
  // the per-OS implementation.
  val localApplicationsFeed = LocalApplicationsFeed(settingsManager, uiGlobalState, notificationsManager, i18nManager)

  val progressManager = ProgressManager()

  // Background tasks are scheduled through the download manager. The account and service managers
  // reuse this scheduler.
  val backgroundTaskScheduler = BackgroundTaskScheduler(toolboxDownloadManager)

  try {
    // Runs only after settings, storage and the notification backend exist, because the startup
    // tasks receive the settings manager. The full service graph is built only when this returns
    // false.
    if (osIntegrationManager.performStartupTasks(settingsManager)) {
      Logger.info("Integrated into system")
      Logger.debug("osIntegrationManager started from: ${OS.PID}")
      // The run ends with exitProcess next, so the settings are written now rather than by the change collector.
      settingsManager.save()
      return ToolboxAppNativeApi()
    }
  }
  catch (t: Throwable) {
    // Any Throwable, including Errors, is logged here, and startup continues as a normal run.
    Logger.error(t, "Failed to perform startup tasks")
  }

  Logger.debug("Shell env init, pid: ${OS.PID}")
  // Runs only on the full-run path, after startup tasks. An integration-only run never initialises
  // the shell environment.
  shellEnvironment.init()

  // The statistics event logs are kept in their own subdirectory of the app data location, created
  // before analytics opens them.
  val statisticsLocationDir = File(StandardPaths.appLocalDataLocation, "statistics")
  statisticsLocationDir.mkdirs()

  // A failure to create the metrics is logged and turns into null, which analytics accepts.
  // Startup is not aborted because of it.
  val performanceMetrics = try {
    PerformanceMetricsImpl()
  } catch (e: Exception) {
    Logger.error(e, "Failed to initialize performance metrics")
    null
  }
  // The current and sent event log paths are made canonical from the two relative names defined at
  // the end of the file.
  val jetBrainsAnalytics = JetBrainsAnalyticsImpl(
    deviceId(),
    (statisticsLocationDir / EVENT_LOG_RELATIVE_PATH).canonicalPath,
    (statisticsLocationDir / SENT_EVENT_LOG_RELATIVE_PATH).canonicalPath,
    progressManager,
    settingsManager,
    toolboxDownloadManager,
    storage,
    performanceMetrics,
    keychain,
  )
  val statisticsManager =
    StatisticsManagerImpl(osIntegrationManager, settingsManager, jetBrainsAnalytics)

  // One OAuth client provider, built on the system clock, is shared by the JetBrains, Space and
  // enterprise account providers.
  val jbaOauthProvider = ClientProvider(Clock.System, SecurityCodeProvider())

  val intellijPreferenceManager = IntellijPreferenceManager()

  val jetBrainsAccountProvider = JetBrainsAccountProviderImpl(
    settingsManager, intellijPreferenceManager, notificationsManager, statisticsManager, jbaOauthProvider,
    keychain, toolboxDownloadManager, osIntegrationManager, progressManager, Clock.System, i18nManager
  )

  val accountsFile = appLocalDataLocationFile / "accounts.json"

  val spaceAccountProvider = SpaceAccountProviderImpl(
    jbaOauthProvider, keychain, toolboxDownloadManager, osIntegrationManager, statisticsManager,
    notificationsManager, Clock.System, SpaceDetailsProvider, i18nManager
  )

  val enterpriseInvitationManager =
    EnterpriseInvitationManagerImpl(settingsManager, enterpriseConfigManager, notificationsManager, uiGlobalState, i18nManager)
  val toolboxEnterpriseAccountProvider = ToolboxEnterpriseAccountProviderImpl(
    toolboxDownloadManager, keychain, osIntegrationManager, notificationsManager,
    Clock.System, enterpriseConfigManager, statisticsManager, jbaOauthProvider, i18nManager
  )

  // The account manager persists to accounts.json and receives the three providers in this list
  // order, together with the shared background scheduler.
  val accountManager = AccountManagerImpl(
    accountsFile,
    backgroundTaskScheduler,
    listOf(spaceAccountProvider, jetBrainsAccountProvider, toolboxEnterpriseAccountProvider),
    statisticsManager
  )

  val signatureManger = SignatureManager()

  // Builds the capabilities from a template and dumps them first, which is a side effect, before
  // wrapping them for the feed loader, filters and update manager.
  val capabilities = buildCapabilitiesByTemplate().also { it.dumpCapabilities() }.let { Capabilities(it) }

  val linkUpdater = LinkUpdater(enterpriseConfigManager, accountManager)

  val applicationFeedJSONLoader = ApplicationFeedJSONLoader(signatureManger, capabilities, linkUpdater)

  // The feed downloader depends on the account manager, so account setup must come before any feed
  // code.
  val applicationFeedDownloader = ApplicationFeedDownloader(
    accountManager, settingsManager, toolboxDownloadManager, progressManager, applicationFeedJSONLoader, storage, i18nManager
  )

  val enterpriseFilterManager =
    FeedFilterManagerImpl(toolboxDownloadManager, accountManager, enterpriseConfigManager)

  val feedLocationProvider =
    FeedLocationProvider(userIdOnMachine(), linkUpdater, accountManager, settingsManager, storage)

  // Remote applications combine enterprise filtering, feed location, JSON loading and downloading.
  // Most later application services read from this instance.
  val remoteApplications = RemoteApplications(
    enterpriseFilterManager, feedLocationProvider, applicationFeedJSONLoader, applicationFeedDownloader
  )

  // The activation handler comes from the OS integration manager. It is also placed in the
  // activation handler list and passed separately to ApplicationManagerImpl.
  val osApplicationHandler = osIntegrationManager.createActivationHandler(appConfig, settingsManager)
  val osLauncherApplicationHandler = OSShellLaunchers(settingsManager, osShellScriptsManagers)

  val localApplicationsHistory = LocalApplicationsHistoryHolderImpl()
  // Supported OSes get their own uninstaller. On any other OS, error() throws
  // IllegalStateException, which ends createToolboxServices.
  val uninstaller: ToolUninstaller = when {
    OS.isLinux -> LinuxToolUninstaller()
    OS.isMac -> MacOsToolUninstaller()
    OS.isWindows -> WindowsToolUninstaller()
    else -> error("Unsupported OS")
  }

  // The cache directory is created before the four cache files below are resolved inside it.
  StandardPaths.toolboxCacheDir.toFile().mkdirs()
  val detectedApplications = DetectedApplicationsFeed(remoteApplications)
  // The cache file holds a JSON list of local feed items and falls back to an empty list when
  // there is no stored value.
  val localItemsCacheManager = CacheManagerImpl(
    path = StandardPaths.toolboxCacheDir.resolve("local_items.json"),
    serializer = ListSerializer(LocalFeedItem.serializer()),
    defaultValue = emptyList()
  )
  // Local applications join the local feed and the detected feed, and persist their items through
  // the cache manager above.
  val localApplications = LocalApplications(
    localFeed = localApplicationsFeed,
    detectedFeed = detectedApplications,
    downloadManager = toolboxDownloadManager,
    appSettings = appConfig,
    accountManager = accountManager,
    toolUninstaller = uninstaller,
    cacheManager = localItemsCacheManager,
    i18n = i18nManager,
  )

  val spaceProjectsCacheManager = CacheManagerImpl(
    path = StandardPaths.toolboxCacheDir.resolve("space_projects.json"),
    serializer = ListSerializer(RemoteProject.serializer()),
    defaultValue = emptyList()
  )

  // Space projects use the Space account provider and have their own JSON cache.
  val spaceProjectSource = SpaceProjectSource(toolboxDownloadManager, spaceAccountProvider, spaceProjectsCacheManager)

  val intellijPluginsProxy =
    IntelliJPluginsProxyImpl(localApplications, accountManager, settingsManager, toolboxDownloadManager)

  val pendingActions = ApplicationPendingActions(progressManager)

  val snackbarManager = SnackbarManagerImpl(statisticsManager, i18nManager)

  // The filter is given the running build number alongside the remote applications, settings and
  // capabilities.
  val remoteApplicationsFilter =
    UpdateManagerLocalApplicationsFilter(remoteApplications, settingsManager, capabilities, Build.buildNumber)
  // The update manager gets the command line, so its behaviour can depend on the options this
  // process was started with.
  val updateManager = UpdateManagerImpl(
    remoteApplications, localApplications, localApplicationsFeed, notificationsManager, progressManager,
    pendingActions, settingsManager, capabilities, statisticsManager, remoteApplicationsFilter, uiGlobalState,
    snackbarManager, commandLine, storage, i18nManager,
  )

  // The same list of settings sections is given to the model builder and to
  // ApplicationManagerImpl, so both see the same sections in the same order.
  val settingsModelBuilders = listOf(
    IntelliJSettingsModelSectionProvider(appConfig, intellijPluginsProxy),
    ReSharperSettingsModelSectionProvider(),
    OSShellLaunchersSettingsModelSectionProvider(settingsManager, osShellScriptsManagers),
    CustomNameSettingsModelSectionProvider(),
  )
  val modelBuilder = ApplicationManagerModelBuilder(
    appSettings = settingsManager,
    channelSettingsManager = appConfig,
    localApplicationsHistory = localApplicationsHistory,
    applications = localApplications,
    sections = settingsModelBuilders,
  )
  // The model holder joins local and remote applications through the model builder and the
  // application filters built at the start.
  val modelHolder = ModelHolder(localApplications, remoteApplications, appConfig, modelBuilder, applicationFilters)

  val applicationsRefresher =
    ApplicationsRefresher(
      localApplications, remoteApplications, modelHolder, storage, updateManager, notificationsManager,
      spaceAccountProvider, i18nManager,
    )

  // One icon manager backed by icons.json is shared by the project detector, the open item manager
  // and the UI.
  val iconManager = IconManagerImpl(cacheFile = StandardPaths.toolboxCacheDir.resolve("icons.json"))
  val intellijProjectManager = IntellijProjectDetector(iconManager)
  val openItemManager = OpenItemManager(iconManager)
  val intellijProjectsCacheManager = CacheManagerImpl(
    path = StandardPaths.toolboxCacheDir.resolve("intellij_projects.json"),
    serializer = ListSerializer(LocalProject.serializer()),
    defaultValue = emptyList()
  )

  val intellijProjectSource = IntelliJProjectSource(
    modelHolder, ProjectCache(), osIntegrationManager, intellijProjectsCacheManager, intellijProjectManager, openItemManager
  )

  val visualStudioProjectsCacheManager = CacheManagerImpl(
    path = StandardPaths.toolboxCacheDir.resolve("vs_projects.json"),
    serializer = ListSerializer(LocalProject.serializer()),
    defaultValue = emptyList()
  )

  // Visual Studio projects are added only on Windows. Other OSes list IntelliJ and Space sources
  // only.
  val projectSources = if (OS.isWindows) {
    val visualStudioProjectSource =
      VisualStudioProjectSource(modelHolder, localApplications, visualStudioProjectsCacheManager, openItemManager)
    listOf(intellijProjectSource, spaceProjectSource, visualStudioProjectSource)
  } else {
    listOf(intellijProjectSource, spaceProjectSource)
  }

  val spaceServiceGenerator =
    SpaceServiceGeneratorImpl(spaceAccountProvider, SpaceInstanceVerifier(toolboxDownloadManager, i18nManager))
  // The service manager takes the Space and Datalore generators in this order. The explicit type
  // argument lets the list hold generators of different service types.
  val serviceManager = ServiceManagerImpl(
    listOf<ServiceGeneratorImpl<*>>(spaceServiceGenerator, DataloreServiceGeneratorImpl(storage)),
    remoteApplications, statisticsManager, backgroundTaskScheduler
  )

  val vcsInfoProvider = SpaceVcsInfoProvider(spaceServiceGenerator, HostResolver())
  // The project manager gets every project source chosen above, plus the Space VCS info provider.
  val projectManager = ProjectManagerImpl(
    projectSources, statisticsManager, vcsInfoProvider, settingsManager, openItemManager
  )

  val enterpriseNotificationManager = EnterpriseNotificationManager(Clock.System)

  val enterpriseVmOptionsManager =
    EnterpriseVmOptionsManager(appConfig, intellijPluginsProxy, enterpriseNotificationManager)
  val enterprisePluginManager =
    EnterprisePluginManager(toolboxDownloadManager, appConfig, progressManager, enterpriseNotificationManager, i18nManager)

  // The enterprise handler depends on the refresher and on the VM options and plugin managers, so
  // it is built after them.
  val enterpriseApplicationHandler = EnterpriseApplicationHandler(
    toolboxDownloadManager, enterpriseConfigManager, accountManager, pendingActions, appConfig,
    localApplications, localApplicationsHistory, enterpriseVmOptionsManager, enterprisePluginManager,
    applicationsRefresher
  )

  // The registry object is created on every OS. It is only used by the Windows file associations
  // and the Windows tools provider.
  val winReg = Win32RegistryImpl()
  val winFileAssocs = WindowsFileAssociationsUpdater.WindowsAssociationsImpl(winReg)

  // listOfNotNull drops the Windows file associations updater on other OSes, so the list holds ten
  // handlers on Windows and nine elsewhere.
  val applicationActivationHandlers = listOfNotNull(
    appConfig,
    osApplicationHandler,
    osLauncherApplicationHandler,
    IntelliJSettings(localApplications, intellijPluginsProxy),
    enterpriseApplicationHandler,
    ReSharperInstaller(appConfig, localApplications, progressManager, i18nManager),
    SpaceAppAutoUpdateDisabler(localApplications, appConfig),
    if (OS.isWindows) WindowsFileAssociationsUpdater(
      appConfig, localApplicationsHistory, remoteApplications, localApplications, winFileAssocs,
      settingsManager
    ) else null,
    LocalizationApplicationHandler(
      settingsManager, appConfig, localApplications, localApplicationsHistory, progressManager,
      toolboxDownloadManager, pendingActions, i18nManager
    ),
    UninstallFeedbackHandler(
      locals = localApplications,
      openUrl = com.jetbrains.toolbox.interop.cef.UninstallFeedbackHandler(uiGlobalState, snackbarManager, osIntegrationManager)
    ),
  )

  val localApplicationsActiveHandler = LocalApplicationsActiveHandler(appConfig, localApplicationsHistory)

  val applicationDiskUsage = ApplicationDiskUsageImpl(toolboxDownloadManager, statisticsManager, settingsManager)

  // This cache lives in the app data directory as .cache.json, not in the toolbox cache directory.
  // The File is converted to an okio Path, and an empty Cache is the default.
  val cacheManager = CacheManagerImpl<Cache>(
    path = (appLocalDataLocationFile / ".cache.json").toOkioPath(),
    serializer = Cache.serializer(),
    defaultValue = Cache()
  )
  // The application manager takes almost every service built so far. It is also used as a
  // coroutine scope for several of the collectors launched below.
  val applicationManager = ApplicationManagerImpl(
    localApplications,
    remoteApplications,
    projectManager,
    localApplicationsHistory,
    modelHolder,
    notificationsManager,
    progressManager,
    pendingActions,
    appConfig,
    settingsManager,
    storage,
    toolboxDownloadManager,
    osApplicationHandler,
    applicationActivationHandlers,
    localApplicationsActiveHandler,
    settingsModelBuilders,
    statisticsManager,
    snackbarManager,
    backgroundTaskScheduler,
    accountManager,
    applicationsRefresher,
    uiGlobalState,
    i18nManager,
  )

  // The feed provider is shared by the tools provider, the tool manager and the tool view manager.
  val feedProvider = FeedProviderImpl(applicationManager, remoteApplications)

  // Gets its own IO scope with a SupervisorJob, so one failing child does not cancel the others.
  // The scope is not cancelled anywhere in this function.
  val localToolsProvider = localToolsProvider(feedProvider, cacheManager, winReg, settingsManager, CoroutineScope(SupervisorJob() + Dispatchers.IO))

  // The launcher is chosen per OS the same way as the uninstaller. Any other OS throws through
  // error().
  val toolLauncher: ToolLauncher = when {
    OS.isWindows -> WindowsToolLauncher()
    OS.isLinux -> LinuxToolLauncher()
    OS.isMac -> MacOSToolLauncher()
    else -> error("Unknowm os: $OS")
  }

  // The tool manager shares the uninstaller, the tools provider and the .cache.json cache manager
  // with the code above.
  val toolManager = ToolManagerImpl(
    toolboxDownloadManager, accountManager, settingsManager, progressManager, uninstaller, localToolsProvider,
    feedProvider, cacheManager, toolLauncher = toolLauncher
  )
  // The tool view manager observes the i18n state flow, not the i18n manager itself.
  val toolsManager = ToolViewManagerImpl(feedProvider, toolManager, i18nManager.state)

  // These instances are created without being stored. Whatever they set up has to happen when they
  // are constructed.
  EnterpriseAppVersionChecker(
    enterpriseConfigManager, toolboxDownloadManager, applicationsRefresher, updateManager, snackbarManager
  )
  Webserver(localApplications, remoteApplications, applicationManager, uiGlobalState)

  // Runs the Datalore migration inside the service manager's scope, after all of its dependencies
  // exist.
  serviceManager.launch {
    runDataloreMigration(
      serviceManager,
      applicationManager,
      localApplications,
      snackbarManager,
      uiGlobalState
    )
  }

  // Observes the application models inside the application manager's scope.
  applicationManager.launch {
    observeApplicationModels(
      modelHolder,
      projectManager,
      notificationsManager,
      applicationManager,
      applicationDiskUsage,
      osIntegrationManager,
    )
  }

  OSShellLaunchersEvents(
    osLauncherApplicationHandler,
    appConfig,
    settingsManager,
    localApplications,
    localApplicationsHistory
  )

  // Feedjet gets the update manager and the application manager in this order. Feedjet is also the
  // first protocol handler below.
  val feedjetManager = FeedjetManagerImpl(
    toolboxDownloadManager,
    progressManager,
    listOf(
      updateManager,
      applicationManager
    ),
    notificationsManager,
    applicationFeedJSONLoader,
    uiGlobalState,
    i18nManager
  )

  val fleetManager = FleetManager(applicationManager, localApplications, remoteApplications, appConfig)
  val fleetProtocolHandler = FleetProtocolHandler(
    localApplications, remoteApplications, pendingActions, notificationsManager, uiGlobalState, fleetManager,
    applicationManager, osIntegrationManager, i18nManager
  )
  val spaceProtocolHandler = SpaceLoginProtocolHandler(serviceManager)
  // Protocol links are passed to these seven handlers in list order, with statistics attached.
  // Both the account manager and the application manager take part as handlers.
  val protocolHandler = JetBrainsProtocolHandler(
    listOf<ProtocolHandler>(
      feedjetManager,
      fleetProtocolHandler,
      spaceProtocolHandler,
      accountManager,
      InternalModeProtocolHandler(settingsManager, notificationsManager, i18nManager),
      enterpriseInvitationManager,
      applicationManager
    ),
    statisticsManager,
  )

  // The feed update is started only after the protocol handlers are constructed.
  applicationManager.launch {
    updateFeeds(
      localApplications,
      applicationManager,
      remoteApplications,
      storage,
    )
  }

  val ideProtocolHandler = IdeConnector()
  val ideNotificationsProvider = IdeNotificationsProvider(pendingActions, updateManager, enterpriseNotificationManager)

  // The IDE notifier is created only when this setting is not false. An unset (null) value enables
  // it, just as true does.
  if (settingsManager.settings.value.internal.intelliJNotifications != false) {
    val ideResponseManager = IdeResponseManager(ideProtocolHandler, IntellijAddressParser)
    IntelliJUpdateNotifier(
      modelHolder,
      pendingActions,
      updateManager,
      ideNotificationsProvider,
      NotificationProcessor(
        IdeRestartNotificationProcessor(
          applicationManager,
          statisticsManager,
          ideResponseManager
        ),
        IdeUpdateNotificationProcessor(
          applicationManager,
          statisticsManager,
          ideResponseManager
        )
      )
    )
  }

  // Auto-updates combine the update, application, progress and pending-action managers, and are
  // given UnrestrictedConnectionCheck as their connection check.
  AutoUpdateManager(
    updateManager = updateManager,
    selfSettings = settingsManager,
    applicationManager = applicationManager,
    progressManager = progressManager,
    pendingActions = pendingActions,
    modelHolder = modelHolder,
    i18n = i18nManager,
    isUnrestrictedConnection = UnrestrictedConnectionCheck,
  )

  // A coroutine in the settings manager's scope watches the app's own settings and passes changes
  // to the services listed.
  settingsManager.launch {
    watchSelfSettings(
      settingsManager,
      projectManager,
      osIntegrationManager,
      statisticsManager,
      localApplicationsFeed,
      localApplications,
      applicationManager
    )
  }

  // The collector object itself is the coroutine block, so it runs in the application manager's
  // scope.
  applicationManager.launch(block = ToolboxServicesI18nCollector(
      i18nManager,
      applicationManager
    ))

  // Authentication events are watched in the account manager's scope and shown through snackbars
  // and notifications.
  accountManager.launch {
    AuthEventWatcher(accountManager, uiGlobalState, snackbarManager, i18nManager, notificationsManager).watch()
  }

  settingsManager.launch {
    RemoteFeedWatcher(remoteApplications, i18nManager, toolboxDownloadManager, accountManager).watch()
  }

  val theme = ThemeManagerImpl(settingsManager)

  // A graphics API given on the command line is written into the settings and so persists for
  // later runs. Without one, the saved value stays.
  commandLine.graphicsApi?.let { newGraphicsApiToUse ->
    settingsManager.settings.update { settings -> settings.copy(internal = settings.internal.copy(graphicsApi = newGraphicsApiToUse)) }
  }

  // The Skiko render API property is set only for a value other than Default, and before ToolboxUi
  // is created below.
  settingsManager.settings.value.internal.graphicsApi.let { graphicsApi ->
    if (graphicsApi != GraphicsApi.Default) {
      System.setProperty("skiko.renderApi", graphicsApi.skikoName)
    }
  }

  // These Skiko properties are also set before the UI is built. The automatic DPI one is set on
  // Linux only.
  System.setProperty("skiko.win.exception.handler.enabled", "true")
  if (OS.isLinux) System.setProperty("skiko.linux.autodpi", "true")

  // The UI receives the managers built above directly, plus window shown and hidden handlers that
  // record statistics.
  val ui = ToolboxUi(
    onWindowShown = WindowShownNavigationHandler(applicationManager, statisticsManager, uiGlobalState, projectManager),
    onWindowHidden = WindowHiddenHandler(statisticsManager, uiGlobalState),
    themeManager = theme,
    applicationManager = applicationManager,
    toolViewManager = toolsManager,
    toolManager = toolManager,
    projectManager = projectManager,
    accountManager = accountManager,
    updateManager = updateManager,
    diskUsage = applicationDiskUsage,
    osIntegrationManager = osIntegrationManager,
    snackbarManager = snackbarManager,
    settingsManager = settingsManager,
    storageManager = storage,
    feedjetManager = feedjetManager,
    endUserAgreementManager = endUserAgreementManager,
    resourceLoader = ResourceLoader(toolboxDownloadManager, progressManager),
    statisticsManager = statisticsManager,
    enterpriseConfigManager = enterpriseConfigManager,
    enterpriseInvitationManager = enterpriseInvitationManager,
    serviceManager = serviceManager,
    onboardingManager = onboardingManager,
    osShellScriptsManager = osShellScriptsManagers,
    uiGlobalState = uiGlobalState,
    iconManager = iconManager,
    i18nManager = i18nManager
  )

  // This mode needs a snapshot build, debug mode and the environment variable set to exactly
  // "true". It disables the tray icon and skips the global hotkey.
  val debugWithoutLauncher = Build.isSNAPSHOT && commandLine.isDebug() && System.getenv("TOOLBOX_DEBUG_WITHOUT_LAUNCHER") == "true"

  // The tray icon gets its toggle and quit callbacks from the UI and statistics. Its enabled flag
  // is false in debug-without-launcher mode.
  val trayIcon = TrayIcon(
    enabled = !debugWithoutLauncher,
    themeManager = theme,
    uiGlobalState = uiGlobalState,
    i18n = i18nManager,
    toggleWindowVisibility = TrayIconToggleHandler(ui),
    quit = TrayIconQuitCallback(uiGlobalState, statisticsManager)
  )

  uiGlobalState.launch {
    // The ref starts at Normal and is shared by all emissions. Each new ModalStateHandler can
    // therefore see the state left by the previous emission.
    val previousState = Ref.ObjectRef<UIModalState>().apply { element = UIModalState.Normal }
    uiGlobalState.state.collect { ModalStateHandler(previousState, ui, trayIcon).handle(it) }
  }

  // UI events are collected in the UI global state's scope, with the managers they may need to act
  // on.
  uiGlobalState.launch {
    uiGlobalState.collectUiEvents(
      snackbarManager,
      certificateManager,
      applicationManager,
      settingsManager,
      ui
    )
  }

  // Progress errors are gathered in the same scope and shown through snackbars.
  uiGlobalState.launch {
    collectProgressErrors(
      progressManager,
      uiGlobalState,
      i18nManager,
      snackbarManager,
      applicationManager,
    )
  }

  uiGlobalState.launch {
    collectUiEvents(uiGlobalState, ui)
  }

  // The window toggle is scheduled only when the process was not started minimized.
  if (!commandLine.isMinimize()) {
    uiGlobalState.launch {
      toggleWindowAtTrayIconAfterDelay(
        trayIcon = trayIcon,
        ui = ui,
      )
    }
  }

  // reads the context class loader on the event dispatch thread
  SwingUtilities.invokeLater {
    val contextClassLoader = Thread.currentThread().contextClassLoader
  }

  if (!debugWithoutLauncher) {
    // The hotkey is created only when the launcher is in use, because it depends on the tray icon.
    val globalHotkey = GlobalHotkey(
      trayIcon = trayIcon,
      callback = GlobalHotkeyHandler(trayIcon, ui)
    )

    // Applies the hotkey saved in settings right away. The coroutine below then keeps it in step
    // with later changes.
    globalHotkey.setHotkey(settingsManager.settings.value.ui.hotkey)
    settingsManager.launch {
      syncGlobalHotkey(settingsManager, globalHotkey)
    }
  }

  // Old logs are cleaned up in the application manager's scope and do not block the return.
  applicationManager.launch { cleanupLogsAtStartup() }

  val enterpriseIntelliJAuthManager = EnterpriseIntelliJAuthManager(
    localApplications, accountManager, enterpriseConfigManager, toolboxDownloadManager, IntellijAddressParser
  )

  // Everything that reaches the native side goes through this API: enterprise IntelliJ auth, the
  // combined protocol handler, and the tray and UI callbacks.
  val nativeApi = NativeApi(false, enterpriseIntelliJAuthManager, protocolHandler, NativeApiHandler(trayIcon, ui))

  if (commandLine.arguments.isNotEmpty()) {
    // Tokens in the arguments are blurred before they are logged. The arguments are then handled
    // by the API that this function returns.
    Logger.info("Processing command line args: " + nativeApi.blurTokens(commandLine.arguments))
    nativeApi.handleCommandLineArguments(commandLine.arguments, false)
  }

  return nativeApi
}

/**
 * Picks the per-OS tools provider. Only the Windows provider gets the registry and the scope. Any
 * other OS throws through error().
 */
private fun localToolsProvider(
  feedProvider: FeedProviderImpl,
  cacheManager: CacheManagerImpl<Cache>,
  winReg: Win32RegistryImpl,
  settingsManager: SettingsManager,
  coroutineScope: CoroutineScope,
): LocalToolsProvider {
  val localToolsProvider: LocalToolsProvider = if (OS.isWindows) {
    WindowsLocalToolsProvider(
      feedProvider,
      cacheManager,
      winReg,
      settingsManager,
      coroutineScope = coroutineScope
    )
  } else if (OS.isLinux) {
    LinuxLocalToolsProvider(feedProvider, cacheManager, settingsManager)
  } else if (OS.isMac) {
    MacOsLocalToolsProvider(feedProvider, cacheManager, settingsManager)
  } else {
    error("Unknown OS")
  }

  // collectLatest cancels logging of an older list when a newer one arrives, so only the latest
  // tool list is fully logged.
  coroutineScope.launch {
    localToolsProvider.localTools.collectLatest {
      logInstalledTools(it)
    }
  }

  return localToolsProvider
}

/**
 * These file names are resolved under the statistics directory to give the analytics event log
 * paths.
 */
const val EVENT_LOG_RELATIVE_PATH = "events.log"
const val SENT_EVENT_LOG_RELATIVE_PATH = "sent-events.log"
