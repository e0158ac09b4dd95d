package com.jetbrains.toolbox

import com.jetbrains.toolbox.ActionProgress.ProgressType
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.put
import com.jetbrains.toolbox.datamodel.set
import com.jetbrains.toolbox.datamodel.toObject
import com.jetbrains.toolbox.datamodel.ReSharperChannelSettings
import com.jetbrains.toolbox.feed.ApplicationPackage
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.feed.logic.getPresentableFullNameAndVersion
import com.jetbrains.toolbox.feed.logic.toJson
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.logsDirectory

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject

import name.kropp.kotlinx.gettext.I18n

import org.tinylog.kotlin.Logger

/**
 * Lifecycle handler whose hooks act only on items that pass isReSharperItem, so every other
 * application passes through untouched.
 */
class ReSharperInstaller(
    private val settingsManager: ChannelSettingsManager,
    private val localFeedItemsProvider: LocalFeedItemsProvider,
    private val progressManager: ProgressManager,
    private val i18n: I18n,
) : ApplicationHandler() {
    override val name: String
        get() = "ReSharper Installer"

    private fun LocalFeedItem.isReSharperItem(): Boolean = (feedItem.resharper != null)

    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
        if (!item.isReSharperItem()) return
        callReSharperInstaller(item)
    }

    /**
     * A change takes the same path as an install. The activation logic then decides whether to run
     * subsequent-install arguments or do nothing when the build is unchanged.
     */
    override suspend fun onApplicationChanged(
        item: LocalFeedItem,
        previous: LocalFeedItem,
        progress: ActionProgress
    ) {
        if (!item.isReSharperItem()) return
        callReSharperInstaller(item)
    }

    /**
     * Intentionally does nothing. Deactivation happens in onApplicationBeforeUninstall instead.
     */
    override suspend fun onApplicationRemoved(item: LocalFeedItem) {
    }

    /**
     * Runs before removal, so the installer .exe under installDir can still be located by
     * getReSharperInstallerExe.
     */
    override suspend fun onApplicationBeforeUninstall(item: LocalFeedItem) {
        if (!item.isReSharperItem()) return
        callReSharperUninstaller(item)
    }

    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
    }

    companion object {
        /**
         * Wraps one tool executable as a detected Windows copy-type item. Application type and
         * command are the file name, and the install path is the parent directory. The `!!` throws
         * for a path with no parent. The package URL is empty and its size zero.
         */
        private fun makeOpenToolFeedItem(
            toolPath: File,
            version: String,
            build: BuildNumber,
            title: String
        ): LocalFeedItem {
            return LocalFeedItem.detectedApplication(
                baseItem = RemoteFeedItem(
                    applicationType = ApplicationType(toolPath.name),
                    name = title,
                    version = version,
                    build = build,
                    icon = getIconUrlFromExe(toolPath),
                    `package` = ApplicationPackage(
                        os = RemoteOs.Windows,
                        type = ApplicationPackageType.Copy,
                        url = "",
                        size = 0L,
                        command = toolPath.name,
                    )
                ),
                installPath = toolPath.parent!!,
                channel = LocalChannel(
                    isDetected = true,
                    channelDirectory = toolPath,
                    applicationType = ApplicationType(toolPath.name),
                    channelId = "chan",
                    isInstalling = false,
                ),
                windowsUninstallerFile = null,
                title = title
            )
        }

        /**
         * Scans all tools whose shortName, wave and hive all match. For each one it tries exeNames
         * in list order, and the first existing file adds one item and returns, so at most one
         * item is added per call. A matching tool without any of the executables only logs a
         * warning, and the scan moves on to the next matching tool.
         */
        private fun addTool(
            tools: List<InstalledDotNetTool>,
            wave: Int,
            hive: String,
            toolName: String,
            exeNames: List<String>,
            rootItem: RemoteFeedItem,
            toolsList: MutableList<LocalFeedItem>
        ) {
            for (tool in tools) {
                if (tool.shortName == toolName && tool.wave == wave && tool.hive == hive) {
                    for (exeName in exeNames) {
                        val toolPath = tool.path / exeName
                        if (toolPath.exists()) {
                            toolsList.add(
                                makeOpenToolFeedItem(
                                    toolPath = toolPath,
                                    version = rootItem.version,
                                    build = rootItem.build,
                                    title = toolName
                                )
                            )
                            return
                        }
                    }

                    Logger.warn("Tool $toolName wave $wave hive $hive was detected at '${tool.path}', but any of known executables (${exeNames.joinToString()}) were not found under it")
                }
            }
        }

        fun getOpenFeedItems(
            localDetectedFeed: List<LocalFeedItem>,
            localEntry: ApplicationManagerModelLocalEntry
        ): List<LocalFeedItem> {
            if (localEntry.localItem.feedItem.resharper == null) {
                return emptyList()
            }

            // Wave is the first build component of the root item, for example 241 for a build
            // "241.x". A non-numeric component yields an empty list.
            val wave = localEntry.rootItem.build.components.first().toIntOrNull() ?: return emptyList()
            // Without a stored hive there is nothing to match tools against, so the result is
            // empty.
            val hive = getHiveFromChannelSettings(localEntry.getSettings()) ?: return emptyList()
            // Detection runs once per call, and the result is reused for the Visual Studio check
            // and all four addTool calls.
            val installedDotNetTools = detectInstalledDotNetTools()

            val result = mutableListOf<LocalFeedItem>()
            for (localItem in localDetectedFeed) {
                if (!VisualStudio.isVisualStudioApplicationType(localItem.applicationType)) {
                    continue
                }

                if (VisualStudio.getHive(localItem) != hive) {
                    continue
                }

                val version = localItem.build.components.first().toIntOrNull() ?: continue
                val instanceId = VisualStudio.getInstanceId(localItem)
                val fullHive = if (instanceId != null) "_$instanceId$hive" else hive
                val platformToolName = "ReSharperPlatformVs$version"
                // Keeps the Visual Studio entry only if the platform tool for its version is
                // registered under the same wave and full hive.
                if (installedDotNetTools.any { it.shortName == platformToolName && it.hive == fullHive && it.wave == wave }) {
                    result.add(localItem)
                }
            }

            // On arm64 the native executables ("…64a.exe") are tried before the x64 ones, because
            // addTool takes the first existing file.
            val isArm64Arch = OS.cpuArch == "arm64"
            addTool(
                installedDotNetTools,
                wave,
                hive,
                "dotPeek",
                listOfNotNull(
                    "dotPeek64a.exe".takeIf { isArm64Arch },
                    "dotPeek64.exe",
                ),
                localEntry.rootItem,
                result
            )
            addTool(
                installedDotNetTools,
                wave,
                hive,
                "dotMemory",
                listOfNotNull(
                    "dotMemory.UI.64a.exe".takeIf { isArm64Arch },
                    "dotMemory.UI.64.exe",
                    "dotMemory64.exe",
                ),
                localEntry.rootItem,
                result
            )
            addTool(
                installedDotNetTools,
                wave,
                hive,
                "dotTrace",
                listOfNotNull(
                    "dotTrace64a.exe".takeIf { isArm64Arch },
                    "dotTrace64.exe",
                ),
                localEntry.rootItem,
                result
            )
            addTool(
                installedDotNetTools,
                wave,
                hive,
                "dotCover",
                listOf("dotCover.Shell.exe"),
                localEntry.rootItem,
                result
            )

            val settings =
                localEntry.localItem.feedItem
                    .toJson()
                    .toMutableMap()
            settings.put("is_private_open_item", true)
            settings.put("custom_open_item_name", "resharper_settings")
            val packageAsMap = settings["package"].toObject().toMutableMap()
            packageAsMap.put("arguments", listOf("/Hive=$hive"))
            settings["package"] = packageAsMap
            // Reuses the original item's install dir, application dir path and channel, so the
            // launcher resolves its command against the same installation.
            with(localEntry.localItem) { result.add(LocalFeedItem.localApplication(JsonObject(settings), installDir, applicationDirPath, channel)) }

            // runAsAdmin applies to every returned item, including the Visual Studio entries and
            // tools, not only the launcher.
            return if (localEntry.getSettings()?.runAsAdmin == true) {
                result.map { it.withRunAsAdministrator(true) }
            } else {
                result
            }
        }

        fun getHiveFromChannelSettings(channel_settings: ChannelSettings?): String? =
            channel_settings
                ?.resharper
                ?.hive

        /**
         * Requires exactly one .exe directly in installPath. A null listing (missing path or not a
         * directory), zero files or several files each raise an error that names the cause.
         */
        fun getReSharperInstallerExe(installPath: File): File {
            val items =
                installPath.listFiles { _, name ->
                    name.endsWith(".exe")
                }
                    ?: error("Install path is not found: $installPath")

            if (items.isEmpty()) error("No ReSharper installers at $installPath")
            if (items.size > 1) error("Too many .exe files at '$installPath': ${items.joinToString(transform = { it.name })}")
            return items.single()
        }

        fun prepareProcessArgs(
            user_provided_args: List<String>,
            hive: String,
        ): List<String> =
            user_provided_args
                .map {
                    it.replace("%HIVE%", hive)
                }
    }

    /**
     * Collects the hives stored in the settings of every channel used by items of the given type.
     * runBlocking blocks the calling thread for each settings load.
     */
    fun getExistingHives(application_type: ApplicationType): Set<String> {
        val seenChannels = mutableSetOf<String>()
        val existingHives = mutableSetOf<String>()

        for (localItem in localFeedItemsProvider.localItems.value) {
            if (localItem.applicationType != application_type) continue

            // Several items can share one channel, so each channel's settings are loaded only
            // once.
            if (localItem.channelId in seenChannels) continue

            seenChannels.add(localItem.channelId)

            val settings = runBlocking {
                settingsManager.loadChannelSettings(localItem)
            } ?: continue

            val hive = getHiveFromChannelSettings(settings) ?: continue

            existingHives.add(hive)
        }

        return existingHives
    }

    fun pickNewHiveName(application_type: ApplicationType): String {
        val existingHives = getExistingHives(application_type)
        if ("" !in existingHives) return ""

        for (idx in 0..<100000) {
            val hive = "ReSharper$idx"
            if (!existingHives.contains(hive)) {
                return hive
            }
        }

        error("Unable to pick a new hive name. Existing hives: ${existingHives.joinToString()}")
    }

    /**
     * Returns the stored hive if present. Otherwise it picks an unused name and writes it into the
     * channel's settings, so later calls for that channel return the same hive.
     */
    suspend fun getHive(item: LocalFeedItem): String {
        val channelSettings = settingsManager.loadChannelSettings(item)
        getHiveFromChannelSettings(channelSettings)?.let { return it }

        val newHiveName = pickNewHiveName(item.applicationType)
        Logger.info("Generated new unused hive name '$newHiveName'")
        settingsManager.updateSettings(item.channel) { settings ->
            settings.resharper = (settings.resharper ?: ReSharperChannelSettings()).copy(hive = newHiveName)
        }
        return newHiveName
    }

    suspend fun getActiveBuild(channel: LocalChannel): BuildNumber? =
        settingsManager
            .loadChannelSettings(channel)
            ?.resharper
            ?.activeBuild

    suspend fun setActiveBuild(channel: LocalChannel, activeBuild: BuildNumber) {
        settingsManager.updateSettings(channel) { settings ->
            settings.resharper = (settings.resharper ?: ReSharperChannelSettings()).copy(activeBuild = activeBuild)
        }
    }

    /**
     * activate=true registers the item's build and activate=false unregisters it. The hive and the
     * installer exe are resolved first. A missing or ambiguous exe throws here, before any
     * settings change, and the exception reaches the caller.
     */
    private suspend fun callReSharperInstallerWithoutProgress(item: LocalFeedItem, activate: Boolean) {
        val rootItem = item.feedItem.resharper ?: error("Not a R# local item")

        val hive = getHive(item)
        val installerExe = getReSharperInstallerExe(File(item.installDir))

        // An empty BuildNumber stands for "no build active" throughout the decision below.
        val currentActiveBuild = getActiveBuild(item.channel) ?: BuildNumber("")

        // Decision table. Activating with none active uses firstInstallArgs, activating a
        // different build uses subsequentInstallArgs, and activating the same build returns early.
        // Deactivating with none active or with another build active returns early. Deactivating
        // the active build uses uninstallArgs and clears the active build.
        val (installerArguments, buildToActivate) = if (activate) {
            if (currentActiveBuild.value.isNotEmpty()) {
                Logger.info("ReSharperInstaller: current activated build is $currentActiveBuild")
                Logger.info("ReSharperInstaller: requested to activate build ${item.feedItem.build}")
                if (currentActiveBuild == item.feedItem.build) {
                    // We don't need to do anything.
                    Logger.info("ReSharperInstaller: requested to activate the same build as already activated, no actions taken")
                    return
                } else {
                    // Calling subsequent install for another build
                    rootItem.subsequentInstallArgs to item.feedItem.build
                }
            } else {
                Logger.info("ReSharperInstaller: no activated builds in this channel, calling installer for the first time")
                rootItem.firstInstallArgs to item.feedItem.build
            }
        } else {
            if (currentActiveBuild.value.isEmpty()) {
                // Nothing to uninstall
                Logger.info("ReSharperInstaller: no ReSharper versions registered in the system before, no actions taken")
                return
            } else {
                Logger.info("ReSharperInstaller: current activated build is $currentActiveBuild")
                Logger.info("ReSharperInstaller: requested to deactivate build ${item.feedItem.build}")
                if (currentActiveBuild != item.feedItem.build) {
                    Logger.info("ReSharperInstaller: requested to deactivate a different build, no actions taken")
                    return
                } else {
                    rootItem.uninstallArgs to BuildNumber("")
                }
            }
        }

        // Marking the new active build even if the installer fails
        setActiveBuild(item.channel, buildToActivate)

        // Hive substitution is applied only to the feed-provided arguments. The log file argument
        // is appended afterwards.
        val preprocessedArguments = prepareProcessArgs(
            installerArguments,
            hive
        )
        // Always add log filename as an argument, may be useful in case of installation errors
        val userProcessArgumentsAndLogging = preprocessedArguments +
                listOf(
                    "/LogFile=${
                        logsDirectory / "ReSharperInstaller-${
                            DateTimeFormatter
                                .ofPattern("yyyyMMdd-HHmmss")
                                .format(LocalDateTime.now())
                        }.txt"
                    }",
                )
        try {
            // Waits for the installer process to exit before the hook returns.
            Processes.executeProcessAndWait(
                path = installerExe,
                arguments = userProcessArgumentsAndLogging
            )
        } catch (t: Throwable) {
            // Any failure to run the installer is only logged, so the event completes normally
            // while the active build stays as already written.
            Logger.warn(t, "Unable to run R# installer")
        }
    }

    /**
     * Shows an indeterminate "Removing…" progress around deactivation. The finally block advances
     * and closes it even when the installer lookup throws.
     */
    private suspend fun callReSharperUninstaller(item: LocalFeedItem) {
        val progress = progressManager.createProgress(
            trl("Removing\u2026"),
            type = ProgressType.INDETERMINATE,
        )

        try {
            callReSharperInstallerWithoutProgress(item, false)
        } finally {
            progress.advance(1L)
            progress.close()
        }
    }

    /**
     * Same wrapper as the uninstaller but with a "Registering…" message and activate=true, used
     * for both installs and changes.
     */
    private suspend fun callReSharperInstaller(item: LocalFeedItem) {
        Logger.info("Registering ${item.feedItem.getPresentableFullNameAndVersion()} in the system")

        val progress = progressManager.createProgress(
            trl("Registering\u2026"),
            type = ProgressType.INDETERMINATE,
        )

        try {
            callReSharperInstallerWithoutProgress(item, true)
        } finally {
            progress.advance(1L)
            progress.close()
        }
    }
}
