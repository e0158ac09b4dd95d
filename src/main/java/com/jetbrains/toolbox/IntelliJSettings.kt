/*
 * Keeps each installed IDE's channel-level vmoptions file and plugins directory in line with its
 * feed item, as the application handler for install, change, refresh, reset and removal events.
 * When an item is installed or changed, handleVmOptions first creates the channel vmoptions file
 * from the best source it can find. After that, ensureIntelliJFeedProxy and applyPluginsDirectory
 * edit that file, and ensureCorrectSettings puts back the required properties. For additional
 * install steps, the channel file is copied to a temp location and edited there, and the step or
 * command gets environment variables that point the IDE at the copy. The companion holds the
 * file-level helpers so they can be called without a handler instance.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.settings.IntelliJSettingsModelSectionProvider.Companion.toNativeSeparatorsInVmOptions
import com.jetbrains.toolbox.feed.AdditionalInstallStep
import com.jetbrains.toolbox.feed.Command
import com.jetbrains.toolbox.feed.logic.AdditionalInstallStepWithExtraEnv
import com.jetbrains.toolbox.feed.logic.CommandWithExtraEnv
import com.jetbrains.toolbox.feed.logic.WithExtraEnv
import com.jetbrains.toolbox.feed.logic.getDefaultDirectory
import com.jetbrains.toolbox.feed.logic.getDefaultPluginsDirectory
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxy
import com.jetbrains.toolbox.util.sha256base64
import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

/**
 * Handler that reads and rewrites vmoptions files through VmOptionsEditor; other items in the same
 * channel come from localFeedItemsProvider, and local plugin repository details come from
 * intelliJPluginsProxy.
 */
internal class IntelliJSettings(
    private val localFeedItemsProvider: LocalFeedItemsProvider,
    private val intelliJPluginsProxy: IntelliJPluginsProxy,
) : ApplicationHandler() {

    override val name: String
        get() = "IntelliJ Settings"

    override fun cleanupBaseImageBeforePatch(baseImageFeedItem: LiteLocalFeedItem) {
        removeVmOptionsFile(baseImageFeedItem)
        removePluginsDirectory(baseImageFeedItem)
        removeIntelliJFeedProxy(baseImageFeedItem)
    }

    /**
     * The vmoptions file is prepared first, because applyPluginsDirectory reads that file and
     * writes the plugins path back into it.
     */
    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
        this.handleVmOptions(item, null)
        applyPluginsDirectory(item, null, intelliJPluginsProxy)
    }

    /**
     * The order matters: handleVmOptions makes sure the channel file exists (copied or upgraded
     * from previous), then the proxy lines are refreshed, and only then is the plugins directory
     * seeded and recorded in the same file.
     */
    override suspend fun onApplicationChanged(
        item: LocalFeedItem,
        previous: LocalFeedItem,
        progress: ActionProgress,
    ) {
        this.handleVmOptions(item, previous)
        ensureIntelliJFeedProxy(item, intelliJPluginsProxy)
        applyPluginsDirectory(item, previous, intelliJPluginsProxy)
    }

    /**
     * Deletes the version-specific plugins directory and strips the feed proxy options before
     * deleting the channel vmoptions file; removeIntelliJFeedProxy returns early when the file is
     * not present.
     */
    override suspend fun onApplicationRemoved(item: LocalFeedItem) {
        removePluginsDirectory(item)
        removeIntelliJFeedProxy(item)
        removeVmOptionsFile(item)
    }

    override suspend fun onApplicationUninstalled(item: LocalFeedItem, progress: ActionProgress?) {}

    /**
     * force = true makes ensureCorrectSettings save the file even when none of its checks changed
     * anything.
     */
    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
        if (item.feedItem.intelliJPlatform != null) {
            ensureCorrectSettings(item, intelliJPluginsProxy, force = true)
        }
    }

    /**
     * Reset keeps only the config, system and log directory lines from the channel file, so the
     * user's data locations survive while every other option is dropped. It then appends a plugins
     * path pointing at the item's own pluginsPath.
     */
    override suspend fun reset(item: LocalFeedItem) {
        if (item.feedItem.intelliJPlatform != null) {
            val channelVmoptionsPath = item.vmOptionsPath
            val editor = VmOptionsEditor.readVmOptions(channelVmoptionsPath)
            // A line is kept when it begins with -D followed by one of the three names; for
            // example, "-Didea.config.path=C:\cfg" is kept and "-Xmx4g" is dropped.
            val optionsToRetain = editor.options
                .filter { line -> listOf("idea.config.path", "idea.system.path", "idea.log.path").any { line.startsWith("-D${it}") } } +
                    "-Didea.plugins.path=${toNativeSeparatorsInVmOptions(item.pluginsPath)}"

            VmOptionsEditor.fromList(optionsToRetain)
                .save(channelVmoptionsPath)
        }
        // This runs even for items without IntelliJ platform data, so a plugins directory is
        // deleted whenever one exists at pluginsPath.
        removePluginsDirectory(item)
    }

    /**
     * Returns the step or command with vmoptions environment variables attached, together with the
     * vmoptions file it should edit. If env_idea_vmoptions_file is already set in the extra
     * environment, that file is used as is, with no copy made and no variables added, so repeated
     * calls keep pointing at one file.
     */
    private fun <T : WithExtraEnv<T>> T.withVmoptionsPath(tempDir: File, item: LocalFeedItem): Pair<T, File> {
        val envIdeaVmoptionFile = additionalEnvironmentVariables[env_idea_vmoptions_file]
        if (envIdeaVmoptionFile != null) {
            return this to File(envIdeaVmoptionFile)
        }
        // The temp copy is named after the build, for example "<tempDir>/<build>.vmoptions"; if
        // the channel file does not exist, nothing is copied and the later read starts from a
        // missing file.
        val tempVmoptionsPath = tempDir / "${item.build}.vmoptions"
        val channelVmoptionsPath = item.vmOptionsPath
        if (channelVmoptionsPath.exists()) {
            channelVmoptionsPath.copyTo(tempVmoptionsPath)
        }

        // When the feed names an IDE-specific environment variable, it is set to the temp file as
        // well, so the launched IDE reads the copy instead of the channel file;
        // env_idea_vmoptions_file is always added so later calls reuse this path.
        return this
            .let {
                val vmoptionsEnvironmentVariable = it.intellijOptions?.vmoptionsEnvironmentVariable
                if (vmoptionsEnvironmentVariable != null) {
                    it + (vmoptionsEnvironmentVariable to tempVmoptionsPath.absolutePath)
                } else {
                    it
                }
            }
            .plus(env_idea_vmoptions_file to tempVmoptionsPath.absolutePath) to tempVmoptionsPath
    }

    /**
     * Prepares an additional install step by redirecting the IDE's data directories and logs into
     * temp and log locations inside a private copy of the vmoptions file. It returns the step with
     * the environment variables that point at that copy.
     */
    override fun processInstallStep(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        tempDir: File,
        logsDir: File,
    ): AdditionalInstallStep {
        val intellij = step.intellijOptions
        val (rs, vmoptionsPath) = AdditionalInstallStepWithExtraEnv(step).withVmoptionsPath(tempDir, item)
        val result = rs.unbox

        if (intellij != null) {

            val vmoptions = VmOptionsEditor.readVmOptions(vmoptionsPath)

            // Copying config directories assumes the plugins path still sits inside the channel
            // directory; a plugins path set outside it is reported through errorResult.
            if (intellij.dirsToCopy.isNotEmpty()) {
                val systemProperty = vmoptions.getSystemProperty("idea.plugins.path")
                if (systemProperty != null && !systemProperty.startsWith(toNativeSeparatorsInVmOptions(item.channel.channelDirectory))) {
                    errorResult("Copying custom config directories is not supported when custom plugin directory is used")
                }
            }

            // Each relative name is used as both the system property name and the subfolder name.
            // For example, "idea.config.path" is copied to "<tempDir>/idea.config.path" and the
            // property is repointed there, so the step runs against a copy and the real directory
            // is not touched.
            intellij.dirsToCopy
                .forEach { dirToCopyRelative ->
                    val dirToCopy = item.resolveIntellijDataDirectory(vmoptions, dirToCopyRelative)
                    if (dirToCopy == null) {
                        errorResult("Can't resolve required config directory $dirToCopyRelative for local item ${item.installDir}")
                    } else if (!dirToCopy.exists()) {
                        errorResult("Config directory $dirToCopy doesn't exist")
                    } else {
                        Logger.debug("${step.id}: copying directory $dirToCopy to a temp location $tempDir")
                        val tempDirectory = tempDir / dirToCopyRelative
                        dirToCopy.copyRecursively(tempDirectory)
                        vmoptions.setSystemProperty(dirToCopyRelative, toNativeSeparatorsInVmOptions(tempDirectory))
                    }
                }

            // Creates empty directories under tempDir and points the same-named properties at
            // them, so the step starts with fresh locations for those properties.
            intellij.dirsToCreate
                .forEach {
                    val dir = tempDir / it
                    dir.mkdirs()
                    vmoptions.setSystemProperty(it, toNativeSeparatorsInVmOptions(dir))
                }

            // The log path is set to logsDir so that cleanupInstallStep can later find and log
            // idea.log from the same directory.
            vmoptions.setSystemProperty("idea.log.path", toNativeSeparatorsInVmOptions(logsDir))

            // The feed's extra vmoptions content is applied after the directory properties have
            // been redirected.
            if (!intellij.additionalVmoptionsContent.isNullOrEmpty()) {
                vmoptions.applyVmOptions(VmOptionsEditor.fromString(intellij.additionalVmoptionsContent))
            }

            vmoptions.ensureIntelliJFeedProxy(intelliJPluginsProxy, item)
            // Options starting with -agentlib are removed from the temp copy before saving, so no
            // native agent is loaded for the step.
            vmoptions.removeOptionsByPrefix("-agentlib")
            vmoptions.save(vmoptionsPath)
        }

        return result
    }

    /**
     * Works like processInstallStep but for a single command, and only when the command carries
     * non-empty extra vmoptions content; otherwise the command is returned unchanged and no temp
     * copy is made.
     */
    override fun processInstallStepCommand(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        command: Command,
        tempDir: File,
        logsDir: File,
    ): Command {
        val intellijOptions = command.intellijOptions ?: return command
        val additionalVmoptionsContent = intellijOptions.additionalVmoptionsContent
        if (additionalVmoptionsContent.isNullOrEmpty()) {
            return command
        }

        val (rc, vmoptionsPath) = CommandWithExtraEnv(command)
            .withVmoptionsPath(tempDir, item)
        val result = rc.unbox

        val vmoptions = VmOptionsEditor.readVmOptions(vmoptionsPath)
        vmoptions.applyVmOptions(VmOptionsEditor.fromString(additionalVmoptionsContent))
        vmoptions.ensureIntelliJFeedProxy(intelliJPluginsProxy, item)
        vmoptions.removeOptionsByPrefix("-agentlib")
        vmoptions.save(vmoptionsPath)

        return result
    }

    /**
     * Writes the IDE's idea.log from logsDir into this process's log line by line, each line
     * tagged with the step id; the start and end markers are logged even when the file is missing.
     */
    override fun cleanupInstallStep(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        tempDir: File,
        logsDir: File,
    ) {
        val logFile = logsDir / "idea.log"
        Logger.info("${logFile.name} contents")
        if (logFile.exists()) {
            val stepName = step.id
            logFile.readLines().forEach {
                Logger.debug("$stepName idea.log: ${it.trim()}")
            }
        }
        Logger.info("${logFile.name} end contents")
    }

    /**
     * Makes sure the channel vmoptions file exists, trying sources in this order: the existing
     * channel file, the previous item's file, any other item in the same channel that has one, the
     * user's vmoptions file, and finally the feed defaults. The first source that exists wins and
     * the method returns.
     */
    fun handleVmOptions(item: LocalFeedItem, previous: LocalFeedItem?) {
        if (item.feedItem.intelliJPlatform == null) {
            return
        }
        // Windows .orig files in bin are renamed back, and the user vmoptions file gets its
        // one-time cleanup, before any channel file is chosen or copied.
        item.installDir.restoreOriginalFilesInBin()
        restoreUserVmOptions(item)
        val channel_vmoptions_path = item.vmOptionsPath
        try {
            if (channel_vmoptions_path.exists()) {
                Logger.debug("Channel vmoptions file already exists: $channel_vmoptions_path")
                return
            }
            if (previous != null) {
                val previousItemVmoptionsPath =
                    previous.vmOptionsPath
                if (previousItemVmoptionsPath.exists()) {
                    makeChannelVmOptionsFromPreviousItem(previous, item)
                    return
                }
            }
            for (previousItem in getOtherChannelItems(item)) {
                val previousItemVmoptionsPath =
                    previousItem.vmOptionsPath
                if (previousItemVmoptionsPath.exists()) {
                    makeChannelVmOptionsFromPreviousItem(
                        previousItem,
                        item
                    )
                    return
                }
            }
            val user_vm_options_path_rc = getUserVmOptionsPath(item)
            if (user_vm_options_path_rc != null) {
                if (File(user_vm_options_path_rc).exists()) {
                    makeChannelVmOptionsFromUserVmOptions(
                        user_vm_options_path_rc,
                        item
                    )
                    return
                }
            }
            makeChannelVmOptionsFromItemDefault(item, intelliJPluginsProxy)
            return
        } finally {
            if (channel_vmoptions_path.exists()) {
                ensureCorrectSettings(item, intelliJPluginsProxy)
            }
        }
    }

    /**
     * Returns the expanded path of the feed's user vmoptions template, or null when the template
     * is empty; a feed item with no IntelliJ platform data is reported through errorResult.
     */
    private fun getUserVmOptionsPath(item: LocalFeedItem): String? {
        val platform_data = item.feedItem.intelliJPlatform
            ?: errorResult("getUserVmOptionsPath: intellij section wasn't found in feed item")
        val user_vmoptions_template = platform_data.userVmOptions
        if (user_vmoptions_template.isEmpty()) {
            return null
        }
        return expandEnvironmentVariables(user_vmoptions_template)
    }

    /**
     * Items count as other channel items when they belong to the same channel but have a different
     * install directory, which keeps the item itself out of the fallback search.
     */
    private fun getOtherChannelItems(item: LocalFeedItem): List<LocalFeedItem> {
        return localFeedItemsProvider.localItems.value
            .filter { localItem -> localItem.channel == item.channel && !localItem.isEqualByInstallDir(item) }
    }

    /**
     * Runs on Windows only. For every regular file in "<installDir>/bin" whose name ends with
     * ".orig", the extension is dropped and the file is moved back; for example,
     * "idea64.exe.vmoptions.orig" becomes "idea64.exe.vmoptions". A failed move is logged and the
     * loop goes on with the next file.
     */
    private fun String.restoreOriginalFilesInBin() {
        if (OS.isWindows) {
            val dir = File(this, "bin")
            for (orig_file in dir.listFiles { f -> f.isFile && f.name.endsWith(".orig") } ?: emptyArray()) {
                val file = File(dir, orig_file.nameWithoutExtension)
                Logger.warn("Renaming $orig_file to $file")
                try {
                    orig_file.moveFile(file)
                } catch (t: Throwable) {
                    Logger.error(t, "Unable to rename $orig_file to $file")
                }
            }
        }
    }

    /**
     * Copies the previous item's channel vmoptions file to this item. When the two feed items have
     * different default vmoptions, it upgrades the copy by swapping old defaults for new ones
     * while keeping the user's edits. If the copy or the upgrade fails, the file is rebuilt from
     * this item's defaults.
     */
    fun makeChannelVmOptionsFromPreviousItem(previous_item: LocalFeedItem, item: LocalFeedItem) {
        val channel_vm_options_path = item.vmOptionsPath
        val previous_channel_vm_options_path = previous_item.vmOptionsPath
        val previous_channel_vm_options_content =
            previous_channel_vm_options_path.readText(OS.systemCharset)
        val intellij_platform_data = item.feedItem.intelliJPlatform
        if (intellij_platform_data == null) {
            Logger.warn("ASSERT: Empty intellij_platform_data in makeChannelVmOptionsFromPreviousItem")
            return
        }
        val previous_intellij_platform_data = previous_item.feedItem.intelliJPlatform
        if (previous_intellij_platform_data == null) {
            Logger.warn("ASSERT: Empty previous_intellij_platform_data in makeChannelVmOptionsFromPreviousItem")
            return
        }
        if (!previous_channel_vm_options_path.exists()) {
            Logger.warn("ASSERT: previous_channel_vm_options_path does not exists in makeChannelVmOptionsFromPreviousItem: $previous_channel_vm_options_path")
            return
        }
        try {
            previous_channel_vm_options_path.copyTo(channel_vm_options_path)
            Logger.info("makeChannelVmOptionsFromPreviousItem: copy $previous_channel_vm_options_path -> $channel_vm_options_path")
        } catch (t: Throwable) {
            Logger.error(
                t,
                "makeChannelVmOptionsFromPreviousItem: unable to copy '$previous_channel_vm_options_path' to '$channel_vm_options_path, trying to restore defaults"
            )
            makeChannelVmOptionsFromItemDefault(item, intelliJPluginsProxy)
            return
        }
        val previous_default_vmoptions_content: String =
            previous_intellij_platform_data.vmoptionsContent
        val next_default_vmoptions_content: String = intellij_platform_data.vmoptionsContent
        if (previous_default_vmoptions_content != next_default_vmoptions_content) {
            Logger.info("Upgrading vmoptions in $channel_vm_options_path")
            Logger.info("Previous content is +<$previous_channel_vm_options_content>>>")
            Logger.info("Previous default vmoptions are +<$previous_default_vmoptions_content>>>")
            Logger.info("Next default vmoptions are +<$next_default_vmoptions_content>>>")
            try {
                upgradeVmOptions(
                    channel_vm_options_path,
                    previous_default_vmoptions_content,
                    next_default_vmoptions_content
                )
                // The proxy lines of the previous item's feed are stripped before the new item's
                // lines are added, because the copied file still carries the old ones.
                removeIntelliJFeedProxy(previous_item, channel_vm_options_path)
                ensureIntelliJFeedProxy(item, intelliJPluginsProxy, channel_vm_options_path)
            } catch (t: Throwable) {
                Logger.error(
                    t,
                    "makeChannelVmOptionsFromPreviousItem: unable to upgrade '$channel_vm_options_path'." +
                            "Previous default vmoptions are '$previous_default_vmoptions_content'. " +
                            "Next default vmoptions are '$next_default_vmoptions_content'. " +
                            "Error: ${t.message}"

                )
                makeChannelVmOptionsFromItemDefault(item, intelliJPluginsProxy)
            }
            val errorMessagePrefix = "Upgrade result is +<"
            try {
                channel_vm_options_path.readText(OS.systemCharset)
            } catch (t: Throwable) {
                errorResult("$errorMessagePrefix: ${t.message}", t)
            }
        }
    }

    /**
     * Kotlin's File.copyTo does not overwrite an existing target by default, so the channel file
     * is deleted first; if the copy still fails, the file is rebuilt from the item defaults.
     */
    fun makeChannelVmOptionsFromUserVmOptions(user_vm_options_path: String, item: LocalFeedItem) {
        val channel_vm_options_path = item.vmOptionsPath
        channel_vm_options_path.delete()
        Logger.info("makeChannelVmOptionsFromUserVmOptions: copying user vmoptions from '$user_vm_options_path' to '$channel_vm_options_path")
        try {
            File(user_vm_options_path).copyTo(channel_vm_options_path)
        } catch (t: Throwable) {
            Logger.error(
                t,
                "makeChannelVmOptionsFromUserVmOptions: unable to copy '$user_vm_options_path' to '$channel_vm_options_path (${t.message}), trying to restore defaults"
            )
            makeChannelVmOptionsFromItemDefault(item, intelliJPluginsProxy)
        }
    }

    /**
     * One-time cleanup of the user's own vmoptions file: it removes ide.no.platform.update from
     * it. A marker file next to it records that the cleanup has run. The marker is written before
     * the edit, so a failed edit is not retried; if the marker cannot be written, the cleanup runs
     * again on the next call.
     */
    fun restoreUserVmOptions(item: LocalFeedItem) {
        val user_vm_options_path = getUserVmOptionsPath(item) ?: return
        val user_vm_options_file = File(user_vm_options_path)
        if (!user_vm_options_file.exists()) {
            return
        }
        val marker_file =
            user_vm_options_file.parentFile / ".toolbox.user.vmoptions.processed"
        if (marker_file.exists()) {
            Logger.debug("restoreUserVmOptions: marker file '$marker_file' exists, skipping any user vmoptions processing")
            return
        }
        try {
            marker_file.writeText("")
        } catch (e: Exception) {
            Logger.error(e, "Unable to create marker file ($marker_file), skipping")
        }
        try {
            editVmOptions(user_vm_options_file) {
                removeSystemProperty("ide.no.platform.update")
            }
        } catch (e: Exception) {
            Logger.error(
                e,
                "Unable to remove 'ide.no.platform.update' in user vmoptions at $user_vm_options_path, skipping"
            )
        }
    }

    /**
     * The isFile check skips deletion when the path is missing or is a directory.
     */
    fun removeVmOptionsFile(item: LiteLocalFeedItem) {
        val channel_vmoptions_path = item.vmOptionsPath
        if (channel_vmoptions_path.isFile) {
            channel_vmoptions_path.delete()
        }
    }

    fun removePluginsDirectory(item: LiteLocalFeedItem) {
        val dir = item.pluginsPath
        if (dir.exists()) {
            dir.deleteRecursively()
        }
    }

    companion object {
        /**
         * Reads the item's channel vmoptions file into an editor without saving anything back.
         */
        fun getChannelVmOptions(item: LocalFeedItem): VmOptionsEditor {
            return VmOptionsEditor.readVmOptions(item.vmOptionsPath)
        }

        /**
         * Read-modify-write helper: loads the channel file, runs action on the editor and saves it
         * back. With skipIfNoFile set, a missing file is left alone instead of being created by
         * the save.
         */
        fun editChannelVmOptions(
            item: LocalFeedItem,
            skipIfNoFile: Boolean = false,
            action: VmOptionsEditor.() -> Unit,
        ) {
            val file = item.vmOptionsPath
            if (skipIfNoFile && !file.isFile) return

            VmOptionsEditor.readVmOptions(file).apply(action).save(file)
        }

        /**
         * Gives the item a version-specific plugins directory and records it in the channel file
         * as idea.plugins.path. A plugins path the user set outside the channel directory is
         * respected, and in that case nothing is changed.
         */
        fun applyPluginsDirectory(item: LocalFeedItem, previous: LocalFeedItem?, proxy: IntelliJPluginsProxy) {
            if (item.feedItem.intelliJPlatform == null) {
                return
            }
            val vmoptions = getChannelVmOptions(item)
            val existing = vmoptions.getOptionsByPrefix("-Didea.plugins.path=").firstOrNull()?.removePrefix("-Didea.plugins.path=")
            if (existing != null) {
                val channelDir = toNativeSeparatorsInVmOptions(item.channel.channelDirectory)
                // Paths are compared in vmoptions separator form, so a path like
                // "<channelDir>/plugins" written by this code counts as inside the channel and is
                // replaced with the item's own path.
                if (!existing.startsWith(channelDir)) {
                    Logger.info("Found existing plugin dir for $item: $existing")
                    Logger.info("Version-specific plugin dir is not applied")
                    return
                }
            }
            val pluginsDir = item.pluginsPath

            // A missing directory is seeded by copying the first existing base directory, so
            // plugins carry over from the previous version or the default location.
            if (!pluginsDir.isDirectory) {
                val existingPluginsDirectory = item.resolveBasePluginsDirectory(previous)
                if (existingPluginsDirectory != null) {
                    // init plugin dir with existing plugins
                    Files.createDirectory(pluginsDir.toPath())
                    existingPluginsDirectory.copyRecursively(pluginsDir)
                }
            }

            // When no base directory was found, an empty plugins directory is created so the
            // recorded path always exists.
            if (!pluginsDir.isDirectory) {
                pluginsDir.mkdir()
            }

            vmoptions.setSystemProperty("idea.plugins.path", toNativeSeparatorsInVmOptions(pluginsDir))
            vmoptions.save(item.vmOptionsPath)
            ensureCorrectSettings(item, proxy)
        }

        /**
         * Candidates are tried in order: the previous item's version-specific directory, then the
         * previous feed item's default plugins directory, then this feed item's default; the first
         * one that is an existing directory is returned, or null if none is.
         */
        private fun LocalFeedItem.resolveBasePluginsDirectory(previous: LocalFeedItem?): File? {
            return listOfNotNull(
                previous?.pluginsPath,
                previous?.feedItem?.intelliJPlatform?.getDefaultPluginsDirectory(),
                feedItem.intelliJPlatform?.getDefaultPluginsDirectory(),
            ).firstOrNull { it.isDirectory }
                ?.also {
                    Logger.info("Using plugins from $it")
                }
        }

        /**
         * Returns the config directory named in the item's channel file, or the feed default
         * config directory when the file does not set one and that directory exists.
         */
        fun resolveIntellijConfigDirectory(item: LiteLocalFeedItem): File? {
            val vmoptionsPath = item.vmOptionsPath
            val vmoptions = VmOptionsEditor.readVmOptions(vmoptionsPath)
            return item.resolveIntellijDataDirectory(vmoptions, "idea.config.path")
        }

        /**
         * An explicit system property always wins, even if the directory it names does not exist;
         * the feed default is used only when it exists on disk, otherwise the result is null.
         */
        private fun LiteLocalFeedItem.resolveIntellijDataDirectory(vmoptions: VmOptionsEditor, name: String): File? {
            val current = vmoptions.getSystemProperty(name)

            if (current != null) {
                return File(current)
            }
            // resolve default config dir
            feedItem.intelliJPlatform?.let {
                val default = it.getDefaultDirectory(name)
                if (default.exists()) {
                    return default
                }
            }

            return null
        }

        /**
         * Upgrades a vmoptions file in place and then runs the settings checks against the new
         * defaults, so a raised default -Xmx is enforced as a minimum.
         */
        fun upgradeVmOptions(
            vmoptionsPath: File,
            previousVmoptionsContent: String,
            nextVmoptionsContent: String,
        ) {
            val originalContent = vmoptionsPath.readText(OS.systemCharset)
            val updated = upgradeVmOptions(originalContent, previousVmoptionsContent, nextVmoptionsContent)

            VmOptionsEditor.fromString(updated)
                .save(vmoptionsPath)

            ensureCorrectSettings(vmoptionsPath, nextVmoptionsContent)
        }

        /**
         * Three-way merge of vmoptions. Lines from the old defaults that are gone in the new
         * defaults are removed, lines new in the new defaults are added, and user-added lines are
         * kept. For example, with original "-Xmx2g, -Da, -Dfoo", old defaults "-Xmx1g, -Da" and
         * new defaults "-Xmx1g, -Db": "-Da" is dropped, "-Db" is added, and "-Dfoo" is kept.
         * "-Xmx2g" differs from the old default -Xmx, so it is restored afterwards.
         */
        fun upgradeVmOptions(
            originalContent: String,
            previousVmoptionsContent: String,
            nextVmoptionsContent: String,
        ): String {
            val originalEditor = VmOptionsEditor.fromString(originalContent)
            val previousLines = previousVmoptionsContent.lines().map(String::trim).filter(String::isNotBlank)
            val previousEditor = VmOptionsEditor.fromString(previousVmoptionsContent)
            val nextLines = nextVmoptionsContent.lines().map(String::trim).filter(String::isNotBlank)

            // remove old options
            // preserve non-parseable options
            val originalLinesRemovedOldOptions =
                originalContent.lines().filter {
                    // Lines are compared after trimming. A line survives when it was not an old
                    // default or is still present in the new defaults, so user lines and lines
                    // that cannot be parsed are preserved.
                    it.isNotBlank() && (it.trim() !in previousLines || it.trim() in nextLines)
                }

            val currentEditor = VmOptionsEditor.fromList(originalLinesRemovedOldOptions)
            val toAddEditor = VmOptionsEditor.fromList(nextLines.filter { it.trim() !in previousLines })

            currentEditor.applyVmOptions(toAddEditor)

            // restore user xmx if user changed it
            originalEditor.xmx?.let { xmx ->
                if (xmx != (previousEditor.xmx ?: "")) {
                    // The user's -Xmx is written back only when it differs from the old default
                    // -Xmx. If the user never changed it, the new default -Xmx applied above stays
                    // in place.
                    currentEditor.xmx = xmx
                }
            }

            // restore user intellij directories
            listOf("idea.config.path", "idea.system.path", "idea.plugins.path", "idea.log.path").forEach {
                originalEditor.getSystemProperty(it)?.let { dir -> currentEditor.setSystemProperty(it, dir) }
            }

            return currentEditor.toString()
        }

        /**
         * Each entry is removed as a prefix, so an entry like "-XX:+UseFoo" also removes
         * "-XX:+UseFoo=1"; the file is saved even when nothing matched.
         */
        fun removeIncompatible(vmoptions_path: File, incompatible_options: List<String>) {
            val editor = VmOptionsEditor.readVmOptions(vmoptions_path)
            for (option in incompatible_options) {
                editor.removeOptionsByPrefix(option)
            }
            editor.save(vmoptions_path)
        }

        /**
         * Requires IntelliJ platform data on the feed item, which every caller in this class
         * checks before calling. Proxy errors are logged and not rethrown, so the file-level
         * checks still run after a proxy failure.
         */
        fun ensureCorrectSettings(item: LocalFeedItem, proxy: IntelliJPluginsProxy, force: Boolean = false) {
            val platformData = item.feedItem.intelliJPlatform!!
            val vmOptionsPath = item.vmOptionsPath
            removeIncompatible(vmOptionsPath, platformData.incompatibleVmoptions)
            try {
                ensureIntelliJFeedProxy(item, proxy)
            } catch (t: Throwable) {
                Logger.error(t)
            }
            ensureCorrectSettings(vmOptionsPath, platformData.vmoptionsContent, force)
        }

        /**
         * Adds this item's proxy lines to the given vmoptions file; vmOptionsPath lets callers
         * edit a file other than the item's own channel file.
         */
        fun ensureIntelliJFeedProxy(item: LocalFeedItem, proxy: IntelliJPluginsProxy, vmOptionsPath: File = item.vmOptionsPath) {
            if (item.feedItem.intelliJPlatform == null) {
                return
            }
            val editor = VmOptionsEditor.readVmOptions(vmOptionsPath)
            editor.ensureIntelliJFeedProxy(proxy, item)
            editor.save(vmOptionsPath)
        }

        /**
         * Does nothing unless the file exists and the feed item has an authenticated plugins URL;
         * in that case it removes every option matching that URL's prefixes.
         */
        fun removeIntelliJFeedProxy(item: LiteLocalFeedItem, vmOptionsPath: File = item.vmOptionsPath) {
            if (!vmOptionsPath.isFile) {
                return
            }

            val intelliJPlatform = item.feedItem.intelliJPlatform ?: return
            val repoInfo = intelliJPlatform.toolboxAuthenticatedPluginsUrl ?: return

            val editor = VmOptionsEditor.readVmOptions(vmOptionsPath)

            repoInfo.vmOptionsPrefixesToRemove.forEach { prefixToRemove ->
                editor.removeOptionsByPrefix(prefixToRemove)
            }

            editor.save(vmOptionsPath)
        }

        /**
         * Removes each prefix listed by the proxy's feed item, then adds its lines with
         * "{TOOLBOX_PLUGINS_URL_PROXY_FEED}" replaced by the local plugins URL. When the proxy
         * returns no local plugin info, the editor is left unchanged.
         */
        private fun VmOptionsEditor.ensureIntelliJFeedProxy(
            proxy: IntelliJPluginsProxy,
            item: LocalFeedItem,
        ) {
            val info = proxy.resolveLocalPlugins(item) ?: return

            info.feedItem.vmOptionsPrefixesToRemove.forEach { prefixToRemove ->
                removeOptionsByPrefix(prefixToRemove)
            }

            info.feedItem.vmOptionsToAdd.forEach { lineToAdd ->
                addOption(
                    lineToAdd.replace("{TOOLBOX_PLUGINS_URL_PROXY_FEED}", info.localPluginsUrl)
                )
            }
        }

        /**
         * Puts back the settings the app requires, and saves only when something changed or force
         * is set. A missing file is logged and left uncreated.
         */
        private fun ensureCorrectSettings(
            vmoptions_path: File,
            default_vmoptions_content: String,
            force: Boolean = false
        ) {
            if (!vmoptions_path.exists()) {
                Logger.error("ensureCorrectSettings: channel vmoptions file does not exists: $vmoptions_path")
                return
            }
            val defaults = VmOptionsEditor.fromString(default_vmoptions_content)
            val editor = VmOptionsEditor.readVmOptions(vmoptions_path)
            var dirty = force

            // Current -Xmx is compared in megabytes. For example, a default of "2048m" and a
            // current "-Xmx1g" give 1024 < 2048, so the default is put back; an -Xmx that cannot
            // be parsed is also replaced.
            val defaultXmx = defaults.xmx
            val defaultXmxInMb = defaults.xmxInMegaBytes
            if (defaultXmx != null && defaultXmxInMb != null) {
                val xmxMb = editor.xmxInMegaBytes
                if (xmxMb == null) {
                    Logger.warn("ensureCorrectSettings: unable to parse xmx in $vmoptions_path, restoring default value of $defaultXmx")
                    editor.xmx = defaultXmx
                    dirty = true
                } else if (xmxMb < defaultXmxInMb) {
                    Logger.warn("ensureCorrectSettings: current xmx ${xmxMb}m is less than default xmx ${defaultXmxInMb}m. Restoring default value of $defaultXmx in $vmoptions_path")
                    editor.xmx = defaultXmx
                    dirty = true
                }
            } else {
                Logger.debug("ensureCorrectSettings: unable to parse default xmx for item $vmoptions_path")
            }

            val noUpdateValue = editor.getSystemProperty("ide.no.platform.update")
            if (noUpdateValue != "true") {
                Logger.info("ensureCorrectSettings: setting ide.no.platform.update to true in $vmoptions_path")
                editor.setSystemProperty("ide.no.platform.update", "true")
                dirty = true
            }

            // A directory property is dropped only when it points under the temp directory and
            // that directory no longer exists; this clears temp locations, like those used by
            // install steps, without touching real directories.
            val temp = StandardPaths.tempDir.canonicalPath
            val settingChecks = listOf(
                "idea.config.path",
                "idea.system.path",
                "idea.plugins.path",
                "idea.log.path"
            )
            for (dirProp in settingChecks) {
                val value = editor.getSystemProperty(dirProp)
                if (value != null) {
                    val dir = File(value)
                    if (!dir.exists() && dir.canonicalPath.startsWith(temp)) {
                        Logger.debug("$dirProp=${dir.canonicalPath} is under temp directory and doesn't exist, removing property")
                        editor.removeSystemProperty(dirProp)
                        dirty = true
                    }
                }
            }

            // The token depends only on the vmoptions path: the path is wrapped between "salt" and
            // "alts", the string is reversed, and the result is hashed with sha256base64. The same
            // file therefore always gets the same token, and rewrites happen only when it is
            // missing or different.
            val toolboxTokenValue = "${"salt$vmoptions_path"}alts".reversed().sha256base64()
            if (editor.getSystemProperty("toolbox.notification.token") != toolboxTokenValue) {
                editor.setSystemProperty("toolbox.notification.token", toolboxTokenValue)
                dirty = true
            }
            // The port file path is the vmoptions path with ".port" appended, for example
            // "<channel>/idea64.vmoptions.port".
            val toolboxPortFile = "${vmoptions_path.path}.port"
            if (toolboxPortFile != editor.getSystemProperty("toolbox.notification.portFile")) {
                editor.setSystemProperty("toolbox.notification.portFile", toolboxPortFile)
                dirty = true
            }
            if (dirty) {
                Logger.info("ensureCorrectSettings: saving corrected file at $vmoptions_path")
                editor.save(vmoptions_path)
            }
        }

        /**
         * Overwrites the channel file with the feed item's default vmoptions content, then runs
         * the full settings checks, which also remove incompatible options and apply the proxy
         * lines. The feed item must carry IntelliJ platform data.
         */
        fun makeChannelVmOptionsFromItemDefault(item: LocalFeedItem, proxy: IntelliJPluginsProxy) {
            val platformData = item.feedItem.intelliJPlatform!!
            val vmoptions_path = item.vmOptionsPath
            val default_vmoptions_content = platformData.vmoptionsContent
            Logger.info(
                "makeChannelVmOptionsFromItemDefault: restoring settings in '$vmoptions_path' to feed item defaults:\n-----\n$default_vmoptions_content\n-----\n"
            )
            vmoptions_path.writeText(default_vmoptions_content, OS.systemCharset)
            ensureCorrectSettings(item, proxy)
        }

    }
}
