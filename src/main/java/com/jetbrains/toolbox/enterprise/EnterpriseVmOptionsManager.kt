package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.IntelliJSettings
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.VmOptionsEditor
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
    fun setPredefinedVmOptions(item: LocalFeedItem, configPath: File) = edit(item) {
        setSystemProperty(CONFIG_PROPERTY, configPath.absolutePath)
    }

    fun removePredefinedVmOptions(item: LocalFeedItem) = edit(item) {
        removeSystemProperty(CONFIG_PROPERTY)
    }

    private fun edit(item: LocalFeedItem, action: VmOptionsEditor.() -> Unit) {
        if (item.feedItem.intelliJPlatform == null) return
        try {
            val before = IntelliJSettings.getChannelVmOptions(item).getSystemProperty(CONFIG_PROPERTY)
            IntelliJSettings.editChannelVmOptions(item, skipIfNoFile = true, action = action)
            if (IntelliJSettings.getChannelVmOptions(item).getSystemProperty(CONFIG_PROPERTY) != before) {
                enterpriseNotificationManager.addVmOptionsChanged(item)
            }
        } catch (e: Exception) {
            Logger.warn(e, "Couldn't update the enterprise VM options of $item")
        }
    }

    companion object {
        const val CONFIG_PROPERTY = "toolbox.enterprise.config"
    }
}
