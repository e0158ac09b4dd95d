/*
 * Gives script-path and script-name operations one OsShellScriptsManager front by passing each
 * call to a path resolver or a name resolver. Both resolvers are built once from the constructor's
 * dependencies, and this class holds no other state.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.ChannelSettingsManagerBase
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.OsShellScriptsManager
import com.jetbrains.toolbox.ShellScriptsPathValidationResults
import com.jetbrains.toolbox.datamodel.SelfSettings
import java.io.File

/**
 * The default OS shell script manager implementation
 */
class OsShellScriptsManagerImpl(
    shellEnvironment: ShellEnvironment,
    osIntegrationManager: OSIntegrationManager,
    channelSettings: ChannelSettingsManagerBase
) : OsShellScriptsManager {

    /**
     * A single instance is needed because it remembers directories it has added to PATH. Later
     * path validation treats those directories as already present.
     */
    private val pathResolver = OsShellScriptsPathResolverImpl(osIntegrationManager, shellEnvironment)

    private val nameResolver = OSShellScriptNameResolverImpl(channelSettings)

    override val defaultPath: File
        get() = pathResolver.defaultPath

    override fun addDefaultPath() = pathResolver.addDefaultPath()

    override fun getShellLinksFolderOrDefault(setting: SelfSettings): String? = pathResolver.getShellLinksFolderOrDefault(setting)

    override fun shellScriptsLocation(setting: SelfSettings) = pathResolver.shellScriptsLocation(setting)

    override fun validateShellPath(absolutePath: String): ShellScriptsPathValidationResults
        = pathResolver.validateShellPath(absolutePath)

    override fun resolveDefaultShellScriptName(item: LocalFeedItem): String? = nameResolver.resolveDefaultShellScriptName(item)

    /**
     * Blocks the caller while channel settings load. On Windows it returns the name with a ".cmd"
     * extension.
     */
    override fun resolveShellScriptName(item: LocalFeedItem): String? = nameResolver.resolveShellScriptName(item)

    override fun validateShellScriptName(fileName: String) = nameResolver.validateShellScriptName(fileName)
}
