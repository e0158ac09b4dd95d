/*
 * Keeps per-user Windows registry entries for installed applications in line with the feed and the
 * file associations setting. The lifecycle hooks and the two flows started in init all feed one
 * item at a time into companion helpers. Those helpers decide from the setting, the item's own
 * feed data and, as a fallback, the remote feed, whether the app should be registered.
 * WindowsAssociationsImpl does the actual registry reads and writes and notifies the shell.
 * Extensions and the 'Open With' flag arrive as lambdas, so the remote feed is searched only when
 * the item declares no value itself. Refresh-style paths check first and write only when the
 * registry differs from what is expected.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.interop.Win32Registry.Hive.HKCU
import com.jetbrains.toolbox.interop.Win32Shell32
import com.sun.jna.Pointer
import java.io.File
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger

/**
 * Keeps Windows file associations ('Open With' entries and extension handlers) of installed applications
 * in sync with the feed and the settings.
 *
 * The registry entries written for an app look like this:
 *
 * ```
 * Windows Registry Editor Version 5.00
 *
 * [HKEY_CURRENT_USER\SOFTWARE\Classes\SomeFriendlyProgId]
 * "FriendlyAppName"="Some Friendly IDE 123.456.789"
 *
 * [HKEY_CURRENT_USER\SOFTWARE\Classes\SomeFriendlyProgId\shell\open]
 * "FriendlyAppName"="Some Friendly IDE 123.456.789"
 *
 * [HKEY_CURRENT_USER\SOFTWARE\Classes\SomeFriendlyProgId\shell\open\command]
 * @="\"C:\\Users\\some_user\\AppData\\Local\\Programs\\Some Friendly IDE\\bin\\some-ide64.exe\" \"%1\""
 *
 * [HKEY_CURRENT_USER\SOFTWARE\Classes\Applications\SomeFriendlyProgId]
 * "FriendlyAppName"="Some Friendly IDE 123.456.789"
 *
 * [HKEY_CURRENT_USER\SOFTWARE\Classes\Applications\SomeFriendlyProgId\shell\open]
 * "FriendlyAppName"="Some Friendly IDE 123.456.789"
 *
 * [HKEY_CURRENT_USER\SOFTWARE\Classes\Applications\SomeFriendlyProgId\shell\open\command]
 * @="\"C:\\Users\\some_user\\AppData\\Local\\Programs\\Some Friendly IDE\\bin\\some-ide64.exe\" \"%1\""
 *
 * ; extension handlers
 *
 * [HKEY_CURRENT_USER\SOFTWARE\Classes\.sif\OpenWithProgids]
 * "SomeFriendlyProgId"=""
 * ```
 */
class WindowsFileAssociationsUpdater(
  private val channelSettings: ChannelSettingsManager,
  private val historyHolder: LocalApplicationsHistoryHolder,
  private val remotes: RemoteApplicationsAccess,
  private val locals: LocalApplications,
  private val windowsAssociations: WindowsAssociations,
  private val settingsManager: SettingsManager
) : ApplicationHandler() {

  override val name = "Windows File Associations Updater"

  /**
   * Both collectors run in the scope of locals and use collectLatest, so a newer value cancels a
   * pass that is still in progress.
   */
  init {
    // On every feed update, checks registrations of the latest installed items that declare no extensions themselves.
    locals.launch {
      // The received feed snapshot is passed on explicitly, so every item in one pass is resolved
      // against the same feed.
      remotes.remoteFeed.collectLatest { remoteFeed ->
        ensureExtensionsFromFeedForLfisWithoutKnownExtensions(remoteFeed)
      }
    }

    // Whenever the file associations setting changes, brings registrations of the latest installed items in line with it.
    locals.launch {
      // distinctUntilChanged limits passes to real changes of this one flag; changes to other
      // settings fields do not trigger a pass, while the first collected value does.
      settingsManager.settings.map { it.tools.createFileAssociations }.distinctUntilChanged().collectLatest { createFileAssociations ->
        ensureExtensionRegistrationMatchesSettings(createFileAssociations)
      }
    }
  }

  /**
   * The setting is read once when the call happens; the feed lambdas are evaluated only if the
   * item lacks its own values.
   */
  override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
    val currentSettings = settingsManager.settings.value
    registerAppAndAssociations(
      windowsAssociations,
      currentSettings.tools.createFileAssociations,
      item,
      generateFriendlyAppNameForOpenWith(item),
      { extractExtensionsFromFeed(item) },
      { extractOpenWithFromFeed(item) },
    )
  }

  /**
   * The setting is not consulted here, so entries written while associations were enabled are
   * still removed after the setting was turned off.
   */
  override suspend fun onApplicationUninstalled(item: LocalFeedItem, progress: ActionProgress?) {
    deregisterAppAndAssociations(windowsAssociations, item) {
      extractExtensionsFromFeed(item)
    }
  }

  /**
   * Both lambdas are built from the new item, so when previous declares no extensions, its
   * handlers are removed for the extensions the feed yields for the new item.
   */
  override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) {
    val currentSettings = settingsManager.settings.value
    changeAppAndAssociations(
      windowsAssociations,
      currentSettings.tools.createFileAssociations,
      previous,
      item,
      generateFriendlyAppNameForOpenWith(item),
      { extractExtensionsFromFeed(item) },
      { extractOpenWithFromFeed(item) },
    )
  }

  /**
   * Runs a check first and writes or deletes registry entries only when the check reports a
   * mismatch.
   */
  override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
    val currentSettings = settingsManager.settings.value
    ensureAppAndAssociationsRegistered(
      windowsAssociations,
      currentSettings.tools.createFileAssociations,
      item,
      generateFriendlyAppNameForOpenWith(item),
      { extractExtensionsFromFeed(item) },
      { extractOpenWithFromFeed(item) },
    )
  }

  /**
   * A custom channel name wins; otherwise, for example, name "Some IDE" and version "2.1" give
   * "Some IDE 2.1". Because checkOpenableApp compares this exact string, a renamed or updated item
   * reads as PARTIAL and is rewritten on refresh.
   */
  private suspend fun generateFriendlyAppNameForOpenWith(item: LocalFeedItem): String {
    return channelSettings.loadChannelSettings(item)?.customName ?: "${item.feedItem.name} ${item.feedItem.version}"
  }

  /**
   * First pass looks for an exact match (build, application type, package type and OS) that lists
   * extensions. Entries without extensions are skipped even when they match, which lets a
   * different build of the same type supply them.
   */
  private fun findRfiWithCurrentExtensions(rfis: Iterable<RemoteFeedItem>, lastRfi: RemoteFeedItem): RemoteFeedItem? {
    val firstWithBestMatch = rfis.firstOrNull { rfi ->
      rfi.build == lastRfi.build &&
      rfi.applicationType == lastRfi.applicationType &&
      rfi.`package`.type == lastRfi.`package`.type &&
      rfi.`package`.os == lastRfi.`package`.os &&
      !rfi.fileExtensions.isNullOrEmpty()
    }

    return if (firstWithBestMatch == null) {
      // Fallback pass ignores build and package, so any entry of the same application type with
      // extensions wins; feed order decides between several candidates.
      rfis.firstOrNull { rfi ->
        rfi.applicationType == lastRfi.applicationType &&
        !rfi.fileExtensions.isNullOrEmpty()
      }
    } else {
      firstWithBestMatch
    }
  }

  /**
   * The default argument reads the feed snapshot at call time. When nothing matches, the empty set
   * means no extension handlers are written, checked or removed.
   */
  internal fun extractExtensionsFromFeed(item: LocalFeedItem, rfis: Iterable<RemoteFeedItem> = remotes.remoteFeed.value.items) : Set<String> {
    return extractExtensionsFromFeedOrNull(item, rfis) ?: emptySet()
  }

  /**
   * A non-null result is never empty, because both search passes require non-empty extensions.
   */
  private fun extractExtensionsFromFeedOrNull(item: LocalFeedItem, rfis: Iterable<RemoteFeedItem>) : Set<String>? {
    val currentRfi = findRfiWithCurrentExtensions(rfis, item.feedItem)
    if (currentRfi == null) {
      Logger.debug { "No file extensions found in the feed for $item" }
      return null
    }

    return currentRfi.fileExtensions
  }

  /**
   * Same two-pass search as for extensions, but an entry qualifies whenever it states the flag at
   * all, including an explicit false.
   */
  private fun findRfiWithCurrentOpenWith(rfis: Iterable<RemoteFeedItem>, lastRfi: RemoteFeedItem): RemoteFeedItem? {
    val firstWithBestMatch = rfis.firstOrNull { rfi ->
        rfi.build == lastRfi.build &&
        rfi.applicationType == lastRfi.applicationType &&
        rfi.`package`.type == lastRfi.`package`.type &&
        rfi.`package`.os == lastRfi.`package`.os &&
        rfi.addToOpenWith != null
    }

    return if (firstWithBestMatch == null) {
      rfis.firstOrNull { rfi ->
        rfi.applicationType == lastRfi.applicationType &&
        rfi.addToOpenWith != null
      }
    } else {
      firstWithBestMatch
    }
  }

  /**
   * When no feed entry states the flag, the app defaults to being added to 'Open With'.
   */
  internal fun extractOpenWithFromFeed(item: LocalFeedItem, rfis: Iterable<RemoteFeedItem> = remotes.remoteFeed.value.items) : Boolean {
    return extractOpenWithFromFeedOrNull(item, rfis) ?: true
  }

  private fun extractOpenWithFromFeedOrNull(item: LocalFeedItem, rfis: Iterable<RemoteFeedItem>) : Boolean? {
    val currentRfi = findRfiWithCurrentOpenWith(rfis, item.feedItem)
    if (currentRfi == null) {
      Logger.debug { "No 'Open With' flag found in the feed for $item" }
      return null
    }

    return currentRfi.addToOpenWith
  }

  // The active installed item of every channel.
  private fun calculateLatestLocalItems(): List<LocalFeedItem> {
    // An item that has several versions installed in one channel yields a single entry, namely the
    // one the channel's history picks from that group.
    return locals.localItems.value.groupBy {
      it.channel
    }.map { (channel, lfis) ->
      historyHolder.getHistory(channel).getActiveItem(lfis)
    }
  }

  /**
   * Checks registrations of the latest installed items that declare no file extensions themselves,
   * taking the extensions and the 'Open With' flag from the given feed.
   */
  internal suspend fun ensureExtensionsFromFeedForLfisWithoutKnownExtensions(remoteFeed: RemoteFeed) {
    // Only items whose own extensions are null qualify; an item that declares an empty set is not
    // touched by feed updates.
    calculateLatestLocalItems().forEach { latestLfi ->
      if (latestLfi.feedItem.fileExtensions == null) {
        val currentSettings = settingsManager.settings.value
        ensureAppAndAssociationsRegistered(
          windowsAssociations,
          currentSettings.tools.createFileAssociations,
          latestLfi,
          generateFriendlyAppNameForOpenWith(latestLfi),
          { extractExtensionsFromFeed(latestLfi, remoteFeed.items) },
          { extractOpenWithFromFeed(latestLfi, remoteFeed.items) },
        )
      }
    }
  }

  /**
   * Brings registrations of the latest installed items in line with the given file associations setting.
   */
  internal suspend fun ensureExtensionRegistrationMatchesSettings(createFileAssociations: Boolean) {
    // Uses the flag received from the flow rather than re-reading settings, so each pass matches
    // exactly the value that triggered it.
    calculateLatestLocalItems().forEach { item ->
      ensureAppAndAssociationsRegistered(
        windowsAssociations,
        createFileAssociations,
        item, generateFriendlyAppNameForOpenWith(item),
        { extractExtensionsFromFeed(item) },
        { extractOpenWithFromFeed(item) },
      )
    }
  }

  /**
   * Registry-facing operations keyed by progId; the companion helpers depend only on this
   * interface.
   */
  interface WindowsAssociations {

    fun registerOpenableApp(
      progId: String,
      exePath: Path,
      args: List<String>?,
      friendlyAppName: String
    )

    /**
     * FULL means both class keys exist and all six command and name values match; PARTIAL means
     * anything in between; NOT_REGISTERED_AT_ALL means neither key exists.
     */
    enum class OpenableAppRegistration {
      FULL, PARTIAL, NOT_REGISTERED_AT_ALL
    }

    fun checkOpenableApp(
      progId: String,
      exePath: Path,
      args: List<String>?,
      friendlyAppName: String
    ): OpenableAppRegistration

    fun deregisterOpenableApp(progId: String)

    fun addAppToExtensionHandlers(progId: String, extensionWithoutDot: String)

    fun checkExtensionHandler(progId: String, extensionWithoutDot: String): Boolean

    fun removeAppFromExtensionHandlers(progId: String, extensionWithoutDot: String)

    fun notifyShellAboutChangedAssociations()
  }

  /**
   * Every key is written under HKCU, so the entries apply to the current user only. The file
   * system is injectable for path canonicalization.
   */
  class WindowsAssociationsImpl(
    private val win32Registry: Win32Registry,
    private val win32Shell32: Win32Shell32 = Win32Shell32.INSTANCE,
    private val fileSystem: FileSystem = FileSystem.SYSTEM,
  ) : WindowsAssociations {

    // Used when the feed item specifies no arguments
    private val defaultArgs: List<String> = listOf("%1")

    override fun registerOpenableApp(
      progId: String,
      exePath: Path,
      args: List<String>?,
      friendlyAppName: String
    ) {
      // The exe path is canonicalized the same way in checkOpenableApp, so the stored command
      // string and the expected string compare equal.
      val exeAbsolutePath = fileSystem.canonicalize(exePath)
      // For an exe path like C:\P\ide.exe with args null, the command becomes "C:\P\ide.exe" "%1".
      val command = "\"$exeAbsolutePath\" ${createArgsString(args)}"

      // The empty value name addresses the key's default value, which the shell runs as the open
      // command.
      win32Registry.writeValue(HKCU, "SOFTWARE\\Classes\\$progId\\shell\\open\\command", "", command)
      win32Registry.writeValue(HKCU, "SOFTWARE\\Classes\\Applications\\$progId\\shell\\open\\command", "", command)

      // These four values and the two commands above are exactly the six values checkOpenableApp
      // compares.
      win32Registry.writeValue(HKCU, "SOFTWARE\\Classes\\$progId", "FriendlyAppName", friendlyAppName)
      win32Registry.writeValue(HKCU, "SOFTWARE\\Classes\\$progId\\shell\\open", "FriendlyAppName", friendlyAppName)
      win32Registry.writeValue(HKCU, "SOFTWARE\\Classes\\Applications\\$progId", "FriendlyAppName", friendlyAppName)
      win32Registry.writeValue(HKCU, "SOFTWARE\\Classes\\Applications\\$progId\\shell\\open", "FriendlyAppName", friendlyAppName)
    }

    override fun checkOpenableApp(
      progId: String,
      exePath: Path,
      args: List<String>?,
      friendlyAppName: String
    ): WindowsAssociations.OpenableAppRegistration {
      // Converting to an int lets the presence of both keys be summed and dispatched with a single
      // when.
      fun Boolean.toInt() = if (this) 1 else 0

      // 1) Detect registered progIds: check both partitions for the `progId` key
      val hasKeyInSoftwareClasses = win32Registry.listKeys(HKCU, "SOFTWARE\\Classes").contains(progId).toInt()
      val hasKeyInSoftwareClassesApplications = win32Registry.listKeys(HKCU, "SOFTWARE\\Classes\\Applications").contains(progId).toInt()
      // A sum of 2 falls through to the detailed comparison below. With 1, only one of the two
      // locations holds the key.
      when (hasKeyInSoftwareClasses + hasKeyInSoftwareClassesApplications) {
        0 -> return WindowsAssociations.OpenableAppRegistration.NOT_REGISTERED_AT_ALL
        1 -> return WindowsAssociations.OpenableAppRegistration.PARTIAL
      }

      // 2) If both partitions have the registered `progIds`, compare other values in detail
      val exeAbsolutePath = fileSystem.canonicalize(exePath)
      val command = "\"$exeAbsolutePath\" ${createArgsString(args)}"
      // A missing value also differs from the expected command and yields PARTIAL. The checks stop
      // at the first mismatch.
      if (win32Registry.readValue(
          HKCU,
          "SOFTWARE\\Classes\\$progId\\shell\\open\\command",
          ""
        ) != command
      ) {
        return WindowsAssociations.OpenableAppRegistration.PARTIAL
      }
      if (win32Registry.readValue(
          HKCU,
          "SOFTWARE\\Classes\\Applications\\$progId\\shell\\open\\command",
          ""
        ) != command
      ) {
        return WindowsAssociations.OpenableAppRegistration.PARTIAL
      }

      if (win32Registry.readValue(
          HKCU,
          "SOFTWARE\\Classes\\$progId",
          "FriendlyAppName"
        ) != friendlyAppName
      ) {
        return WindowsAssociations.OpenableAppRegistration.PARTIAL
      }
      if (win32Registry.readValue(
          HKCU,
          "SOFTWARE\\Classes\\$progId\\shell\\open",
          "FriendlyAppName"
        ) != friendlyAppName
      ) {
        return WindowsAssociations.OpenableAppRegistration.PARTIAL
      }
      if (win32Registry.readValue(
          HKCU,
          "SOFTWARE\\Classes\\Applications\\$progId",
          "FriendlyAppName"
        ) != friendlyAppName
      ) {
        return WindowsAssociations.OpenableAppRegistration.PARTIAL
      }
      if (win32Registry.readValue(
          HKCU,
          "SOFTWARE\\Classes\\Applications\\$progId\\shell\\open",
          "FriendlyAppName"
        ) != friendlyAppName
      ) {
        return WindowsAssociations.OpenableAppRegistration.PARTIAL
      }
      // Extension handlers are not examined here; callers check them separately.
      return WindowsAssociations.OpenableAppRegistration.FULL
    }

    override fun deregisterOpenableApp(progId: String) {
      // Both subtrees are removed recursively, taking the command and FriendlyAppName values with
      // them.
      win32Registry.deleteKeyRecursively(HKCU, "SOFTWARE\\Classes\\Applications\\$progId")
      win32Registry.deleteKeyRecursively(HKCU, "SOFTWARE\\Classes\\$progId")
    }

    override fun addAppToExtensionHandlers(progId: String, extensionWithoutDot: String) {
      // Adds a value named after the progId with empty data. For example, "sif" writes under
      // .sif\OpenWithProgids, matching the class doc sample.
      win32Registry.writeValue(HKCU, "SOFTWARE\\Classes\\.$extensionWithoutDot\\OpenWithProgids", progId, "")
    }

    override fun checkExtensionHandler(progId: String, extensionWithoutDot: String): Boolean {
      // Only the presence of the value counts; its data is ignored.
      return win32Registry.readValue(HKCU, "SOFTWARE\\Classes\\.$extensionWithoutDot\\OpenWithProgids", progId) != null
    }

    override fun removeAppFromExtensionHandlers(progId: String, extensionWithoutDot: String) {
      // Deletes only this progId's value; the OpenWithProgids key and handlers of other apps
      // remain.
      win32Registry.deleteValue(HKCU, "SOFTWARE\\Classes\\.$extensionWithoutDot\\OpenWithProgids", progId)
    }

    override fun notifyShellAboutChangedAssociations() {
      // The association-changed event carries no items, so both item pointers are null; the call
      // tells the shell to reload associations.
      val nullptr = Pointer.createConstant(0)
      win32Shell32.SHChangeNotify(0x08000000 /* SHCNE_ASSOCCHANGED */, 0 /* SHCNF_IDLIST */, nullptr, nullptr)
    }

    // Quotes every argument and joins them with spaces
    internal fun createArgsString(args: List<String>?): String {
      // For example, ["--line", "%1"] becomes "--line" "%1", each element wrapped in double
      // quotes.
      return (args ?: defaultArgs).joinToString(separator = " ") {
        "\"$it\""
      }
    }
  }

  /**
   * Stateless helpers; every dependency arrives as a parameter, so they can be shared by the hooks
   * and the flow-driven passes.
   */
  private companion object {
    /**
     * Path of the executable of an installed item: its package command under the install directory,
     * or, for `Run` and `Copy` packages without a command, the only `.exe` file in the install directory.
     */
    private fun calculateExePath(item: LocalFeedItem): Path? {
      val pack = item.feedItem.`package`
      return if (pack.command.isNotEmpty()) {
        // A non-empty command is taken as the executable regardless of package type.
        getPathUnderRootDirectory(File(item.installDir), pack.command).toOkioPath()
      } else if (setOf(ApplicationPackageType.Run, ApplicationPackageType.Copy).contains(pack.type)) {
        // The result is null if the directory cannot be listed, or if it holds no .exe file or
        // more than one. The suffix check is case-sensitive.
        File(item.installDir).listFiles { f -> f.name.endsWith(".exe") }?.singleOrNull()?.toOkioPath()
      } else {
        null
      }
    }

    private fun generateProgId(item: LocalFeedItem): String {
      // The progId depends only on application type and channel, for example "Toolbox.IDE.abc" for
      // type IDE and channel abc. Successive versions in one channel therefore reuse the same
      // keys.
      return "Toolbox.${item.feedItem.applicationType}.${item.channel.channelId}"
    }

    private fun registerAppAndAssociations(
      windowsAssociations: WindowsAssociations,
      createFileAssociationsFromSettings: Boolean,
      item: LocalFeedItem,
      friendlyAppName: String,
      extensionsFromFeed: () -> Set<String>,
      addToOpenWithFromFeed: () -> Boolean,
    ) {
      // first of all, check if current app is allowed to handle associations according to settings + feed
      val addToOpenWith = if (createFileAssociationsFromSettings) {
        // The item's own flag takes precedence. The feed lambda runs only when the setting is on
        // and the item's flag is null.
        item.feedItem.addToOpenWith ?: addToOpenWithFromFeed()
      } else {
        false
      }
      if (!addToOpenWith) {
        Logger.info("App ($item) and its supported file extensions aren't registered because this app shouldn't open files " +
                    "(settings: $createFileAssociationsFromSettings, from feed: ${item.feedItem.addToOpenWith == null})")
        return
      }

      // then try to prevent registering "half-broken" entries
      val exePath = calculateExePath(item) ?: run {
        Logger.warn("Can't calculate exe path for $item, skipping registering app and associations")
        return
      }

      // now it is possible to register the app and its file associations
      val progId = generateProgId(item)
      // A null argsForOpenWith makes the registry command use the default "%1" argument.
      windowsAssociations.registerOpenableApp(progId, exePath, item.feedItem.argsForOpenWith, friendlyAppName)

      // The item's own set wins even when empty; the feed lambda is used only for null.
      val fileExtensions = item.feedItem.fileExtensions ?: extensionsFromFeed()
      fileExtensions.forEach { extensionWithoutDot ->
        windowsAssociations.addAppToExtensionHandlers(progId, extensionWithoutDot)
      }

      // Notifies once after all writes rather than once per extension.
      windowsAssociations.notifyShellAboutChangedAssociations()

      Logger.info("App ($item) and ${fileExtensions.size} file association(s) (from feed: ${item.feedItem.fileExtensions == null}) are registered")
    }

    /**
     * CANNOT_CHECK and OK both lead ensureAppAndAssociationsRegistered to leave the registry
     * unchanged.
     */
    private enum class CheckResult {
      OK, CANNOT_CHECK, REGISTRATION_NEEDED, DEREGISTRATION_NEEDED
    }

    /**
     * Compares the registry state of the app and its extension handlers with what settings + feed expect.
     */
    private fun checkRegistrationOfAppAndAssociations(
      windowsAssociations: WindowsAssociations,
      createFileAssociationsFromSettings: Boolean,
      item: LocalFeedItem,
      friendlyAppName: String,
      extensionsFromFeed: () -> Set<String>,
      addToOpenWithFromFeed: () -> Boolean,
    ): CheckResult {
      // The exe path is required even when removal would be expected, so an item whose executable
      // cannot be found keeps any existing entries.
      val exePath = calculateExePath(item) ?: run {
        Logger.warn("Can't calculate exe path for $item, considering check not passed")
        return CheckResult.CANNOT_CHECK
      }

      val progId = generateProgId(item)

      val addToOpenWith = if (createFileAssociationsFromSettings) {
        item.feedItem.addToOpenWith ?: addToOpenWithFromFeed()
      } else {
        false
      }

      // Expected state is all-or-nothing, so a PARTIAL result never matches and always triggers a
      // rewrite or removal.
      val expectedRegistration: WindowsAssociations.OpenableAppRegistration = if (addToOpenWith) {
        WindowsAssociations.OpenableAppRegistration.FULL
      } else {
        WindowsAssociations.OpenableAppRegistration.NOT_REGISTERED_AT_ALL
      }
      val failureResult: CheckResult = if (addToOpenWith) {
        CheckResult.REGISTRATION_NEEDED
      } else {
        CheckResult.DEREGISTRATION_NEEDED
      }

      if (windowsAssociations.checkOpenableApp(progId, exePath, item.feedItem.argsForOpenWith, friendlyAppName) != expectedRegistration) {
        return failureResult
      }

      // Each handler's presence must equal addToOpenWith. For example, with {sif, foo}, flag true
      // and foo's value missing, the result is REGISTRATION_NEEDED.
      val fileExtensions = item.feedItem.fileExtensions ?: extensionsFromFeed()
      fileExtensions.forEach { extensionWithoutDot ->
        val extensionIsFoundAsExpected = (windowsAssociations.checkExtensionHandler(progId, extensionWithoutDot) == addToOpenWith)
        if (!extensionIsFoundAsExpected) {
          return failureResult
        }
      }

      return CheckResult.OK
    }

    private fun deregisterAppAndAssociations(
      windowsAssociations: WindowsAssociations,
      item: LocalFeedItem,
      extensionsFromFeed: () -> Set<String>,
    ) {
      // Neither the setting nor the executable is consulted, so removal also works when the
      // install directory is already gone.
      val progId = generateProgId(item)
      windowsAssociations.deregisterOpenableApp(progId)

      // Extensions are resolved as in registration; only those handlers are removed, others under
      // the same progId stay.
      val fileExtensions = item.feedItem.fileExtensions ?: extensionsFromFeed()
      fileExtensions.forEach { extensionWithoutDot ->
        windowsAssociations.removeAppFromExtensionHandlers(progId, extensionWithoutDot)
      }

      windowsAssociations.notifyShellAboutChangedAssociations()

      Logger.info("App ($item) and ${fileExtensions.size} file association(s) (from feed: ${item.feedItem.fileExtensions == null}) are deregistered")
    }

    private fun changeAppAndAssociations(
      windowsAssociations: WindowsAssociations,
      createFileAssociationsFromSettings: Boolean,
      previous: LocalFeedItem,
      current: LocalFeedItem,
      currentFriendlyAppName: String,
      extensionsFromFeed: () -> Set<String>,
      addToOpenWithFromFeed: () -> Boolean,
    ) {
      // Deregistration must come first. Previous and current in one channel and type share a
      // progId, so the reverse order would delete the freshly written keys.
      deregisterAppAndAssociations(windowsAssociations, previous, extensionsFromFeed)
      registerAppAndAssociations(windowsAssociations, createFileAssociationsFromSettings, current, currentFriendlyAppName, extensionsFromFeed, addToOpenWithFromFeed)
    }

    private fun ensureAppAndAssociationsRegistered(
      windowsAssociations: WindowsAssociations,
      createFileAssociationsFromSettings: Boolean,
      item: LocalFeedItem,
      friendlyAppName: String,
      extensionsFromFeed: () -> Set<String>,
      addToOpenWithFromFeed: () -> Boolean,
    ) {
      // Check first, then act. REGISTRATION_NEEDED rewrites everything and DEREGISTRATION_NEEDED
      // removes everything; the other results change nothing.
      val resultOfCheckingRegistrationOfAppAndAssociations = checkRegistrationOfAppAndAssociations(
        windowsAssociations,
        createFileAssociationsFromSettings,
        item,
        friendlyAppName,
        extensionsFromFeed,
        addToOpenWithFromFeed
      )
      if (resultOfCheckingRegistrationOfAppAndAssociations == CheckResult.REGISTRATION_NEEDED) {
        Logger.info("On refresh for $item: looks like file associations aren't up-to-date, registering...")
        registerAppAndAssociations(windowsAssociations, createFileAssociationsFromSettings, item, friendlyAppName, extensionsFromFeed, addToOpenWithFromFeed)
      } else if (resultOfCheckingRegistrationOfAppAndAssociations == CheckResult.DEREGISTRATION_NEEDED) {
        Logger.info("On refresh for $item: looks like there are redundant file associations and/or Open With entries, deregistering...")
        deregisterAppAndAssociations(windowsAssociations, item, extensionsFromFeed)
      }
    }
  }

}
