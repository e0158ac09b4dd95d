/*
 * Gives Linux applications a launcher: each installed item with a non-empty command gets a
 * .desktop entry in the applications directory, with its icon written into the channel directory.
 * The entry is deleted again on uninstall. updateDesktopEntry records the entry's path through
 * storeItemHelperPath before writing, so onApplicationUninstalled can find the same file through
 * retrieveItemHelperPath even if the link name has changed since. writeDesktopFile merges with an
 * existing entry, and each time it writes it runs updateIconCache, which starts the desktop tools
 * without waiting for them.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.logic.getPresentableFullNameAndVersion
import com.jetbrains.toolbox.feed.mediaTypeToRawData
import com.jetbrains.toolbox.interop.Processes
import java.io.File
import org.tinylog.kotlin.Logger

class OSLinksLinux(
    private val applicationsPath: String,
    channelSettings: ChannelSettingsManagerBase,
) : OSLinks(channelSettings) {
    companion object {
        fun writeIconIfNecessary(
            feedItem: RemoteFeedItem,
            directory: File,
        ): File {
            // A missing or unparseable icon still yields a file: an empty ".icon" is written and
            // returned, so callers always get a path to put in the entry.
            val feedIcon = feedItem.icon?.let { mediaTypeToRawData(it) }
            if (feedIcon == null) {
                Logger.warn("Failed to parse the icon URL for $feedItem")
                val iconFile = File(directory, ".icon")
                iconFile.writeBytes(byteArrayOf())
                return iconFile
            }

            val (iconContentType, iconData) = feedIcon
            // The content type picks the name: SVG gives ".icon.svg", PNG gives ".icon.png", and
            // any other type gives plain ".icon".
            val svgExt = when (iconContentType) {
                "image/svg+xml" -> ".svg"
                "image/png" -> ".png"
                else -> ""
            }
            val iconFile = File(directory, ".icon$svgExt")

            val fileIconData = if (iconFile.exists()) {
                iconFile.readBytes()
            } else {
                null
            }

            // The file is rewritten only when its bytes differ from the feed icon, so an unchanged
            // icon leaves the file untouched.
            if (fileIconData == null || !fileIconData.contentEquals(iconData)) {
                iconFile.writeBytes(iconData)
            }
            return iconFile
        }

        fun writeDesktopFile(
            path: String,
            updatedDotDesktop: Map<String, String>,
            customizableFields: Map<String, String> = emptyMap(),
        ) {
            val desktopFile = File(path)
            // A file that does not exist yet must always be written.
            var needRewrite = !desktopFile.exists()

            val customizedSettingsFields = mutableMapOf<String, String>()
            val updatedDotDesktop = updatedDotDesktop.toMutableMap()
            val customizableFields = customizableFields.toMutableMap()

            // Read old entries
            if (desktopFile.exists()) {
                val desktopFileContent = desktopFile.parseDesktopFile()

                // Keys the generator also sets force a rewrite when their values differ. Any other
                // key is taken as a user customization: it is kept, and a default of the same name
                // is dropped so the user's value wins. A key with a null value forces a rewrite.
                desktopFileContent.keys.forEach { key ->
                    val value = desktopFileContent[key]
                    if (value != null) {
                        if (updatedDotDesktop.containsKey(key)) {
                            needRewrite = needRewrite || value != updatedDotDesktop[key]
                        } else {
                            customizableFields.remove(key)
                            customizedSettingsFields[key] = value
                        }
                    } else {
                        needRewrite = true
                    }
                }

                // Rewrite if any expected key is missing from the existing file
                if (!needRewrite) {
                    // For example, if the old file lacks "Terminal", it is rewritten even though
                    // every value it does have matches.
                    needRewrite = updatedDotDesktop.keys.any {
                        !desktopFileContent.keys.contains(it)
                    }
                }
            }

            // Defaults still left in customizableFields are absent from the file, so they also
            // trigger a write.
            if (needRewrite || customizableFields.isNotEmpty()) {
                var desktopEntry = "[Desktop Entry]"
                // Preserved user keys and leftover defaults are added after the generated ones,
                // and the map's order becomes the line order of the file.
                updatedDotDesktop.putAll(customizedSettingsFields)
                updatedDotDesktop.putAll(customizableFields)

                updatedDotDesktop.keys.forEach { key ->
                    desktopEntry += "\n$key=${updatedDotDesktop[key]}"
                }

                desktopFile.parentFile.mkdirs()
                desktopFile.writeText(desktopEntry)

                // The file becomes readable by everyone, but writable and executable only by its
                // owner.
                desktopFile.setReadable(true, false)
                desktopFile.setWritable(true, true)
                desktopFile.setExecutable(true, true)

                updateIconCache()
            }
        }

        fun updateIconCache() {
            val updateIconCaches = StandardPaths.findExecutable("update-icon-caches")
            if (updateIconCaches != null) {
                // The process is forked without waiting, so a slow or failing tool does not block
                // the caller.
                Processes.forkProcessNoWait(updateIconCaches, listOf("-f"))
            } else {
                Logger.debug("update-icon-caches not found")
            }

            val updateDesktopDatabase = StandardPaths.findExecutable("update-desktop-database")
            if (updateDesktopDatabase != null) {
                Processes.forkProcessNoWait(
                    updateDesktopDatabase,
                    listOf(StandardPaths.applicationsLocationFile.absolutePath),
                )
            } else {
                Logger.debug("update-desktop-database not found")
            }
        }

        fun getIconFilename(): String {
            return (File(StandardPaths.appLocalDataLocation) / "toolbox.svg").absolutePath
        }
    }

    init {
        val applicationsDir = File(applicationsPath)
        if (!applicationsDir.exists()) {
            try {
                // Only the last path level is created, and an exception here is logged rather than
                // stopping construction.
                applicationsDir.mkdir()
            } catch (t: Throwable) {
                Logger.error(t)
            }
        }
    }

    override val name = "OSLinks"

    override suspend fun onApplicationInstalled(
        item: LocalFeedItem,
        progress: ActionProgress,
    ) {
        updateDesktopEntry(item)
    }

    override suspend fun onApplicationChanged(
        item: LocalFeedItem,
        previous: LocalFeedItem,
        progress: ActionProgress,
    ) {
        updateDesktopEntry(item)
    }

    override suspend fun onApplicationRemoved(item: LocalFeedItem) {
    }

    override suspend fun onApplicationUninstalled(item: LocalFeedItem, progress: ActionProgress?) {
        // An item without a command never got a desktop entry, so there is nothing to delete.
        if (item.feedItem.`package`.command.isEmpty()) return
        val itemHelperPath = retrieveItemHelperPath(item)
        val desktopEntryPathFile = File(itemHelperPath)
        if (desktopEntryPathFile.exists()) {
            if (!desktopEntryPathFile.delete()) {
                // A failed delete is reported, but the icon cache is still refreshed afterwards.
                errorResult("Failed to remove desktop file $itemHelperPath.")
            }
            updateIconCache()
        }
    }

    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
        updateDesktopEntry(item)
    }

    override fun getItemHelperPathImpl(
        item: LocalFeedItem,
        baseName: String,
    ): String {
        // Channel suffixes work like this: "ch-0" gives no suffix, "ch-3" drops "ch" to give "-3",
        // and any other id is appended unchanged. So a startup class "jetbrains-idea" on "ch-3"
        // gives "jetbrains-idea-3.desktop".
        val channelSuffix = when {
            item.channelId == "ch-0" -> ""
            item.channelId.startsWith("ch") -> item.channelId.drop(2)
            else -> item.channelId
        }

        // The platform's window class is preferred, then the item's own, and last the link name
        // passed in.
        val startupWMClass = item.feedItem.intelliJPlatform?.startupWmClass ?: item.feedItem.startupWmClass ?: baseName

        return File(applicationsPath, "$startupWMClass$channelSuffix.desktop").absolutePath
    }

    private fun checkConflictingDesktopFiles(desktopFilePath: String, startUpWMClass: String) {
        // Every other desktop entry with the same StartupWMClass is only logged, along with
        // whether its icon exists; nothing is changed or removed.
        DetectedApplicationsScannerLinux.walkDesktopEntriesLocations(
            DetectedApplicationsScannerLinux.getAllDesktopEntriesLocations()
        ) { filename, desktopFilesParsed ->
            if (filename == desktopFilePath) return@walkDesktopEntriesLocations
            val duplicateStartupWmClass = desktopFilesParsed["StartupWMClass"]
            if (duplicateStartupWmClass == startUpWMClass) {
                Logger.warn("Found clashing Desktop entry for $startUpWMClass: $filename")

                val icon = desktopFilesParsed["Icon"]
                if (!File(icon ?: "").exists()) {
                    Logger.error("Icon file $icon doesn't exist, icon in launcher might be broken")
                }
            }
        }
    }

    private fun updateDesktopEntry(item: LocalFeedItem) {
        val feedItem = item.feedItem
        val entrypoint = feedItem.`package`.command
        if (entrypoint.isEmpty()) return

        // The path is recorded before anything is written, so a later uninstall deletes this exact
        // file.
        val desktopFilePath = storeItemHelperPath(item)

        // Remove the legacy icon file from the install directory
        val oldIconFile = File(item.installDir, ".icon.svg")
        if (oldIconFile.exists()) {
            oldIconFile.delete()
        }

        val iconFile = writeIconIfNecessary(feedItem, item.channel.channelDirectory)

        // The executable path is quoted to survive spaces, and %u lets the launcher pass one URL
        // argument.
        val execFile = getPathUnderRootDirectory(File(item.installDir), entrypoint)

        val customName = getCustomName(item)
        // A blank custom name falls back to the presentable name and version.
        val name = if (customName.isNullOrBlank()) {
            feedItem.getPresentableFullNameAndVersion()
        } else {
            customName
        }

        // Unlike getItemHelperPathImpl, the fallback here is the fixed "jetbrains-ide" rather than
        // the link name.
        val startupWMClass = feedItem.intelliJPlatform?.startupWmClass ?: feedItem.startupWmClass ?: "jetbrains-ide"
        checkConflictingDesktopFiles(desktopFilePath, startupWMClass)
        val updatedDotDesktop = mutableMapOf(
            "Name" to name,
            "Icon" to iconFile.absolutePath,
            "StartupWMClass" to startupWMClass,
            "Comment" to feedItem.description,
            "Exec" to "\"${execFile.absolutePath}\" %u",
            "Version" to "1.0",
            "Type" to "Application",
            "Categories" to "Development;IDE;",
            "Terminal" to "false",
        )

        // Extra entries from the package come last, so they override generated keys of the same
        // name.
        updatedDotDesktop.putAll(feedItem.`package`.dotDesktopExtraEntries)

        // No customizable defaults are passed, so only differences from the existing file decide
        // whether it is rewritten.
        writeDesktopFile(desktopFilePath, updatedDotDesktop)
    }
}
