/*
 * Works out the file name of the shell script that launches an installed feed item.
 * resolveShellScriptName blocks while loading the item's channel settings and uses the script name
 * stored there if it passes the filename check. Otherwise it falls back to
 * resolveDefaultShellScriptName, which joins the platform script name or the lowercased
 * application type with a channel suffix.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.ChannelSettingsManagerBase
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.OsShellScriptsNameResolver
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.isAllowedFilename
import kotlinx.coroutines.runBlocking

/**
 * Internal implementation used by OsShellScriptsManagerImpl
 */
class OSShellScriptNameResolverImpl(
    private val channelSettings: ChannelSettingsManagerBase = ChannelSettingsManager()
) : OsShellScriptsNameResolver {

    override fun resolveShellScriptName(item: LocalFeedItem): String? {
        // Blocks the calling thread until settings load; if no settings load, no name is returned,
        // not even the default.
        val channelSettings = runBlocking { channelSettings.loadChannelSettings(item) } ?: return null
        val generatedFileName = readShellScriptSetting(channelSettings) ?: resolveDefaultShellScriptName(item) ?: return null
        // The case-insensitive check keeps a name already ending in ".CMD" from getting a second
        // extension.
        return if (OS.isWindows && generatedFileName.endsWith(".cmd", true).not())
            "$generatedFileName.cmd"
        else
            generatedFileName
    }

    private fun readShellScriptSetting(channelSettings: ChannelSettings): String? {
        // A missing setting goes through the same filename check as an empty name.
        val shellScript = channelSettings.shellScript ?: ""
        return if (validateShellScriptName(shellScript)) shellScript else null
    }

    override fun resolveDefaultShellScriptName(item: LocalFeedItem): String? {
        // Without a Toolbox installation there is no default, so the caller gets null unless a
        // valid setting exists.
        if (!item.isInstalledViaToolbox()) return null
        val ijData = item.feedItem.intelliJPlatform
        val suffix = if (item.channelId != "ch-0")

            // Drops the first three characters, so channel "ch-2" gives suffix "2". Channel "ch-0"
            // gets no suffix, and ids not starting with "ch" are appended whole.
            if (item.channelId.startsWith("ch")) item.channelId.substring(3)
            else item.channelId
        else
            ""
        return "${ijData?.shellScriptName ?: item.feedItem.applicationType.lowercase()}$suffix"
    }

    //Make sure we only allow valid file names
    override fun validateShellScriptName(fileName: String) = fileName.isAllowedFilename()
}
