/*
 * Keeps the built-in auto-update of items matching WellKnownApplications.space switched off by
 * setting appConfig.autoUpdateDisabled in that app's per-user JSON config file. Install, change
 * and refresh events write true. Install also sets installAutomatically in the item's channel
 * settings. Uninstall writes false, but only when no other non-detected local item of the same
 * application type on another channel remains. Each path first checks isSpaceAppItem, so other
 * application types are ignored.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.put
import com.jetbrains.toolbox.feed.logic.getPresentableFullNameAndVersion
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger

class SpaceAppAutoUpdateDisabler(
    private val locals: LocalApplications,
    private val channelSettingsManager: ChannelSettingsManager
) : ApplicationHandler() {
    override val name = "Space App Auto Update Disabler"

    override suspend fun onApplicationInstalled(
        item: LocalFeedItem,
        progress: ActionProgress
    ) {
        disableSpaceAppAutoUpdate(item)
        enableSpaceAppAutoUpdateViaToolbox(item)
    }

    override suspend fun onApplicationChanged(
        item: LocalFeedItem,
        previous: LocalFeedItem,
        progress: ActionProgress
    ) {
        // Reapplied on every change and refresh; once the file already holds the flag, the write
        // is skipped.
        disableSpaceAppAutoUpdate(item)
    }

    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
        disableSpaceAppAutoUpdate(item)
    }

    override suspend fun onApplicationUninstalled(
        item: LocalFeedItem,
        progress: ActionProgress?
    ) {
        enableSpaceAppAutoUpdate(item, locals)
    }

    private suspend fun enableSpaceAppAutoUpdateViaToolbox(item: LocalFeedItem) {
        if (!isSpaceAppItem(item)) return
        // A null result from loadChannelSettings leaves the channel settings untouched.
        channelSettingsManager.loadChannelSettings(item)?.let { settings ->
            settings.installAutomatically = true
            channelSettingsManager.saveChannelSettings(item, settings)
        }
    }

    @Suppress("FunctionName")
    companion object {
        /**
         * Parses oldContent as a JSON object, sets autoUpdateDisabled inside appConfig while
         * keeping the other keys, and serializes compactly. For example, "{}" with true gives
         * {"appConfig":{"autoUpdateDisabled":true}}. Content that is not a JSON object throws.
         */
        internal fun configWithChangedAutoUpdate(oldContent: String, autoUpdateDisabledValue: Boolean): String {
            val config = Json.Default.parseToJsonElement(oldContent).jsonObject
                .toMutableMap()
            // A missing appConfig starts from an empty object; an appConfig that is present but
            // not an object throws on the jsonObject cast.
            val oldAppConfig = config.getOrDefault("appConfig", JsonObject(emptyMap())).jsonObject
                .toMutableMap()
            oldAppConfig.put("autoUpdateDisabled", autoUpdateDisabledValue)
            val newAppConfig = JsonObject(oldAppConfig)
            config["appConfig"] = newAppConfig
            return JsonObject(config).toString()
        }

        // Per-user config file of the Space desktop app
        private val spaceConfigFile by lazy {
            // Computed on first use. APPDATA or XDG_CONFIG_HOME wins when set, otherwise a
            // home-relative default is used, and any other OS raises an error at that access.
            val baseDir = when {
                OS.isWindows -> System.getenv("APPDATA")?.let { File(it) }
                    ?: StandardPaths.home.resolve("AppData").resolve("Roaming")
                OS.isLinux -> System.getenv("XDG_CONFIG_HOME")?.let { File(it) }
                    ?: StandardPaths.home.resolve(".config")
                OS.isMac -> (StandardPaths.home / "Library") / "Application Support"
                else -> error("unsupported OS")
            }
            (baseDir / "JetBrains Space") / "jetbrains-space.json"
        }

        private fun disableSpaceAppAutoUpdateUnconditionally() {
            // Creating the parent directories lets the write succeed on a fresh profile, where
            // "{}" is the starting content.
            spaceConfigFile.parentFile.mkdirs()
            val oldContent = if (spaceConfigFile.exists()) {
                spaceConfigFile.readText()
            } else {
                "{}"
            }
            val newContent = configWithChangedAutoUpdate(
                oldContent = oldContent,
                autoUpdateDisabledValue = true
            )

            // Compares serialized text. A file with equal values but different whitespace is still
            // rewritten once in compact form.
            if (newContent != oldContent) {
                spaceConfigFile.writeText(newContent)
            }
        }

        private fun isSpaceAppItem(item: LocalFeedItem): Boolean {
            return item.feedItem.applicationType == WellKnownApplications.space
        }


        private fun disableSpaceAppAutoUpdate(item: LocalFeedItem) {
            if (!isSpaceAppItem(item)) return
            Logger.info("Disabling auto updates for ${item.feedItem.getPresentableFullNameAndVersion()}")
            disableSpaceAppAutoUpdateUnconditionally()
        }

        private fun enableSpaceAppAutoUpdateOnRemovingLastInstalledApp() {
            // Unlike the disabling path, a missing file is not created here.
            if (!spaceConfigFile.exists()) return
            val oldContent = spaceConfigFile.readText()
            val newContent = configWithChangedAutoUpdate(
                oldContent = oldContent,
                autoUpdateDisabledValue = false
            )
            if (newContent != oldContent) {
                spaceConfigFile.writeText(newContent)
            }
        }

        private fun isLastInstalledInstance(item: LocalFeedItem, locals: LocalApplications): Boolean {
            // The item's own entry never counts, because its channelId matches. For example,
            // removing channel A while channel B of the same type stays installed returns false.
            return locals.localItems.value.none {
                !it.detected
                        && it.applicationType == item.applicationType
                        && it.channelId != item.channelId
            }
        }

        private fun enableSpaceAppAutoUpdate(item: LocalFeedItem, locals: LocalApplications) {
            if (!isSpaceAppItem(item)) return

            if (!isLastInstalledInstance(item, locals)) {
                Logger.info("There is other channel with application type ${item.applicationType}, skipping enabling auto updates")
                return
            }

            Logger.info("Enabling auto updates for ${item.feedItem.getPresentableFullNameAndVersion()}, because it's the last installed Space")
            enableSpaceAppAutoUpdateOnRemovingLastInstalledApp()
        }
    }
}
