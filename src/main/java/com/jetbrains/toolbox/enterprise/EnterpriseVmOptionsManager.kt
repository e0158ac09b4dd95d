/*
 * Both public calls go through edit, which sets or removes one system property in the channel VM
 * options. It skips items that aren't IntelliJ-based and values that are already in place, and
 * reports to the notification manager only after an edit call.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.IntelliJSettings
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxy
import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Points an IDE at the machine's enterprise config through its channel .vmoptions, and tells the
 * IDE when that changed.
 */
class EnterpriseVmOptionsManager(
    private val channelSettings: ChannelSettingsManager,
    private val intellijPluginsProxy: IntelliJPluginsProxy,
    private val enterpriseNotificationManager: EnterpriseNotificationManager,
) {
    /**
     * Stores the absolute path, so the value doesn't depend on the working directory.
     */
    fun setPredefinedVmOptions(item: LocalFeedItem, configPath: File) = edit(item, configPath.absolutePath)

    fun removePredefinedVmOptions(item: LocalFeedItem) = edit(item, null)

    /**
     * Writes the channel .vmoptions only when the value changes, and tells the IDE about it.
     */
    private fun edit(item: LocalFeedItem, value: String?) {
        // Only IntelliJ-platform tools have VM options; every other item is left alone.
        if (item.feedItem.intelliJPlatform == null) return
        try {
            // A missing property reads as null and equals a null target, so removing an absent
            // property writes nothing and sends no notice.
            if (IntelliJSettings.getChannelVmOptions(item).getSystemProperty(CONFIG_PROPERTY) == value) return
            IntelliJSettings.editChannelVmOptions(item, skipIfNoFile = true) {
                if (value == null) removeSystemProperty(CONFIG_PROPERTY) else setSystemProperty(CONFIG_PROPERTY, value)
            }
            enterpriseNotificationManager.addVmOptionsChanged(item)
        } catch (e: Exception) {
            // Read and write errors are logged here, so a broken VM options file doesn't stop the
            // caller.
            Logger.warn(e, "Couldn't update the enterprise VM options of $item")
        }
    }

    companion object {
        /**
         * Name of the system property that holds the config path.
         */
        const val CONFIG_PROPERTY = "toolbox.enterprise.config"
    }
}
