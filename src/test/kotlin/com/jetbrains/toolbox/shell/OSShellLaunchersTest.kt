/*
 * Exercises shell launcher scripts on a temp tree. OsShellScriptsManagerImpl picks script names
 * and validates the scripts folder, and OSShellLaunchers writes a script for an installed IDE into
 * that folder and removes it on uninstall. installedIde builds a LocalFeedItem from feed JSON over
 * a real channel directory that holds a bin/idea.sh. ShellEnvironment takes the scripts folder as
 * systemPath, which the validation test treats as being on PATH.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.ShellScriptsPathValidationResults
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.ShellScriptsSettings
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.isAllowedFilename
import java.io.File
import java.lang.reflect.Proxy
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.io.path.createTempDirectory
import kotlin.test.*
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking

class OSShellLaunchersTest {
    private val root = createTempDirectory("toolbox").toFile()
    private val links = File(root, "scripts").apply { mkdirs() }
    private val settings = object : SettingsManager {
        override var proxyPassword = ""
        override val settings = MutableStateFlow(SelfSettings(shellScripts = ShellScriptsSettings(enabled = true, location = links.path)))
        override val coroutineContext = EmptyCoroutineContext
    }
    /**
     * OS integration is a proxy that throws on any call, so every path tested here must work
     * without it.
     */
    private val osIntegration = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(OSIntegrationManager::class.java)) { _, _, _ ->
        error("not used")
    } as OSIntegrationManager
    private val scripts = OsShellScriptsManagerImpl(ShellEnvironment(systemPath = links.path), osIntegration, ChannelSettingsManager())

    /**
     * Creates apps/IDEA-U/<channelId>/241.1 with a bin/idea.sh and returns it as a LocalFeedItem.
     * A null shellScriptName leaves intellij_platform empty, so the name derives from the id
     * instead, as the naming test shows.
     */
    private fun installedIde(channelId: String, shellScriptName: String? = "idea"): LocalFeedItem {
        val channelDir = File(root, "apps/IDEA-U/$channelId")
        val installDir = File(channelDir, "241.1").apply { File(this, "bin").mkdirs(); File(this, "bin/idea.sh").writeText("#!/bin/sh\n") }
        val platform = shellScriptName?.let { """"intellij_platform":{"shell_script_name":"$it"},""" } ?: """"intellij_platform":{},"""
        val feedItem = jsonx.decodeFromString(RemoteFeedItem.serializer(), """{"id":"IDEA-U","name":"IntelliJ IDEA","version":"2024.1","build":"241.1",$platform
            "package":{"os":"linux","type":"tar.gz","url":"https://host/idea.tar.gz","size":1,"command":"bin/idea.sh"}}""")
        return LocalFeedItem(feedItem, LocalChannel(false, channelDir, ApplicationType("IDEA-U"), channelId, false), installDir.path, installDir.path)
    }

    @AfterTest
    fun cleanup() {
        root.deleteRecursively()
    }

    @Test
    fun `an installed IDE gets a launcher script in the scripts folder, removed with the IDE`() = runBlocking {
        val launchers = OSShellLaunchers(settings, scripts)
        val item = installedIde("ch-0")
        launchers.createShellScript(item)

        // The script takes its name from shell_script_name; it must be executable, start with a
        // bash shebang and call the IDE's bin/idea.sh with all of its arguments.
        val script = File(links, "idea")
        assertTrue(script.canExecute())
        assertTrue(script.readText().startsWith("#!/bin/bash\n"))
        assertTrue(script.readText().contains("\"${item.installDir}/bin/idea.sh\" \"\$@\""))
        // The channel directory's .shellLink file records the script path, and uninstall deletes
        // both the script and this file.
        assertEquals(script.path, File(item.channel.channelDirectory, ".shellLink").readText())

        launchers.onApplicationUninstalled(item, null)
        assertFalse(script.exists())
        assertFalse(File(item.channel.channelDirectory, ".shellLink").exists())
    }

    @Test
    fun `script names follow the channel, and a disabled folder gets none`() {
        // ch-0 gives the bare name and ch-2 gives idea2; with no shell_script_name, the id IDEA-U
        // becomes idea-u.
        assertEquals("idea", scripts.resolveShellScriptName(installedIde("ch-0")))
        assertEquals("idea2", scripts.resolveShellScriptName(installedIde("ch-2")))
        assertEquals("idea-u", scripts.resolveShellScriptName(installedIde("ch-0", shellScriptName = null)))
        // Default settings give no folder, while the enabled settings used here return their
        // location.
        assertNull(scripts.getShellLinksFolderOrDefault(SelfSettings()))
        assertEquals(links.path, scripts.getShellLinksFolderOrDefault(settings.settings.value))
        assertTrue(isAllowedFilename("pycharm-2"))
        // Rejected names are the empty string, .., a path separator of either kind, a question
        // mark and a trailing dot.
        listOf("", "..", "a/b", "a\\b", "x?", "name.").forEach { assertFalse(it.isAllowedFilename(), it) }
    }

    @Test
    fun `a scripts folder must exist, be a writable directory and be on PATH`() {
        assertEquals(ShellScriptsPathValidationResults.Valid, scripts.validateShellPath(links.path))
        assertEquals(ShellScriptsPathValidationResults.NotExists, scripts.validateShellPath(File(root, "none").path))
        // installedIde runs inside also, before .path is read, so the path exists but is a file,
        // not a directory.
        assertEquals(ShellScriptsPathValidationResults.NotDirectory, scripts.validateShellPath(File(root, "apps/IDEA-U/ch-0/241.1/bin/idea.sh").also { installedIde("ch-0") }.path))
        // root exists and is a writable directory but is not the systemPath, so it counts as not
        // on PATH.
        assertEquals(ShellScriptsPathValidationResults.NotInPath, scripts.validateShellPath(root.path))
    }
}
