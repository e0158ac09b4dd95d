/*
 * Tests the enterprise plugin and VM-option managers against one installed IDEA-U 241.1. Its
 * channel vmoptions name its config and plugins folders. Plugin installation downloads a zip from
 * a test server, unpacks it into that plugins folder, and records it both in the channel settings
 * and in the notification manager, which later reports it. The disabled-plugins test edits
 * disabled_plugins.txt in the config folder. The last test adds, then removes, a VM option that
 * points at the enterprise config file. All managers share one channel settings manager and one
 * notification manager per test instance.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.accounts.TestDownloadManager
import com.jetbrains.toolbox.accounts.TestServer
import com.jetbrains.toolbox.accounts.TestSession
import com.jetbrains.toolbox.accounts.fake
import com.jetbrains.toolbox.accounts.tempDir
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.i18n.trl
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import name.kropp.kotlinx.gettext.Gettext

class EnterprisePluginsTest {
    /**
     * Each test instance gets its own temp tree, holding the config, plugins and app folders.
     */
    private val dir = tempDir()
    private val configDir = File(dir, "config")
    private val pluginsDir = File(dir, "plugins")
    private val channels = ChannelSettingsManager()
    private val notices = EnterpriseNotificationManager(Clock.System)
    private val plugins = EnterprisePluginManager(TestDownloadManager(dir), channels, ProgressManager(), notices, Gettext.fallback)

    /** An installed IDE whose channel VM options point at its own config and plugins directories. */
    private val ide: LocalFeedItem = run {
        // Matches the layout apps/<type>/<channel>/<build>, with the channel vmoptions named after
        // the build.
        val channelDir = File(dir, "apps/IDEA-U/ch-0")
        val installDir = File(channelDir, "241.1").apply { mkdirs() }
        File(channelDir, "241.1.vmoptions").writeText("-Didea.config.path=${configDir.path}\n-Didea.plugins.path=${pluginsDir.path}\n")
        // The product code IU in intellij_platform is what the plugin download sends as
        // product=IU.
        val feedItem = jsonx.decodeFromString(RemoteFeedItem.serializer(), """{"id":"IDEA-U","name":"IDEA","version":"2024.1","build":"241.1",
            "intellij_platform":{"product_code":"IU"},"package":{"os":"linux","type":"tar.gz","url":"https://host/idea.tar.gz","size":1}}""")
        LocalFeedItem(feedItem, LocalChannel(false, channelDir, ApplicationType("IDEA-U"), "ch-0", false), installDir.path, installDir.path)
    }

    /**
     * Wraps a tool's JSON fragment in a response holding one IDEA-U 241.1 entry and returns that
     * entry.
     */
    private fun options(json: String) = jsonx.decodeFromString(EnterpriseSettingsResponse.serializer(),
        """{"tools":[{"appType":"IDEA-U","build":"241.1",$json}]}""").tools.single()

    /**
     * Builds an in-memory zip in which every named entry holds the bytes of "x".
     */
    private fun zip(vararg entries: String) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { z.putNextEntry(ZipEntry(it)); z.write("x".toByteArray()); z.closeEntry() } }
    }.toByteArray()

    @Test
    fun `a required plugin is downloaded with the enterprise token, unpacked and recorded once`() = runBlocking<Unit> {
        var downloads = 0
        // Counts every GET. The zip is served only when the Bearer tok header and the product=IU
        // query are both present; otherwise the reply is 403.
        TestServer(mapOf("/plugins/corp.zip" to { r ->
            if (r.method == "GET") downloads++
            if (r.headers["authorization"] == "Bearer tok" && "product=IU" in r.query) 200 to zip("corp-plugin/lib/corp.jar") else 403 to "{}"
        })).use { server ->
            val config = TbeMachineConfigFactory.fromConfigData("""{"tbeServerUrl":"${server.url}","companyName":"Acme"}""".toByteArray())
            // One required plugin, with a URL relative to the configured server.
            val tool = options(""""enabledPlugins":{"autoInstalledPlugins":[{"url":"/plugins/corp.zip","pluginId":"corp"}]}""")
            val progress = ActionProgress(1, trl("test"), ActionProgress.ProgressType.NORMAL, true)
            // The second call must not download again: downloads stays at 1 and corp is recorded
            // only once.
            withContext(TestSession()) {
                plugins.updateRequiredEnterprisePlugins(tool, ide, progress, config, false) { "Bearer tok" }
                plugins.updateRequiredEnterprisePlugins(tool, ide, progress, config, false) { "Bearer tok" }
            }
            // The zip's folder structure is unpacked as it is into the IDE's plugins folder.
            assertTrue(File(pluginsDir, "corp-plugin/lib/corp.jar").isFile)
            assertEquals(1, downloads)
            assertEquals(listOf("corp"), channels.loadChannelSettings(ide)!!.enterpriseInstalledPlugins.map { it.pluginId })
            // DISTANT_PAST counts every notice, so the installed plugin must appear in the
            // payload.
            assertEquals(setOf("corp"), notices.getCurrentNotificationPayload(kotlinx.datetime.Instant.DISTANT_PAST, ide)!!.installedPlugins.map { it.pluginId }.toSet())
        }
    }

    @Test
    fun `disabled plugins follow the server and keep the user's own choices`() = runBlocking<Unit> {
        // The file starts with one plugin the server wants kept enabled and one that the user
        // disabled.
        val disabled = File(configDir, "disabled_plugins.txt").apply { parentFile.mkdirs(); writeText("keep.enabled\nusers.own\n") }

        plugins.updateEnterpriseDisabledPluginsIfRequired(ide, options(""""disabledPlugins":{"disabledPluginIds":["corp.banned"],"notDisabledPluginIds":["keep.enabled"]}"""))
        // keep.enabled is removed because the server lists it as not disabled, corp.banned is
        // added, and users.own is left alone.
        assertEquals(setOf("users.own", "corp.banned"), disabled.readLines().toSet())

        // the server lifts its ban: only the plugin it had disabled comes back
        plugins.updateEnterpriseDisabledPluginsIfRequired(ide, options(""""disabledPlugins":{"disabledPluginIds":[],"notDisabledPluginIds":["keep.enabled"]}"""))
        // corp.banned is removed, and keep.enabled stays enabled.
        assertEquals(setOf("users.own"), disabled.readLines().toSet())
    }

    @Test
    fun `the IDE is pointed at the enterprise config and told when that changes`() {
        // Shares the channel settings and notices with the plugin manager.
        val vmOptions = EnterpriseVmOptionsManager(channels, fake(), notices)
        val vmOptionsFile = File(dir, "apps/IDEA-U/ch-0/241.1.vmoptions")
        // Taken before the change, so the resulting notice counts as new.
        val since = Clock.System.now()
        vmOptions.setPredefinedVmOptions(ide, File(dir, "enterprise-config.json"))
        // The new option holds the config file's absolute path, and the existing plugins path line
        // is kept.
        assertTrue("-Dtoolbox.enterprise.config=${File(dir, "enterprise-config.json").absolutePath}" in vmOptionsFile.readLines())
        assertTrue(vmOptionsFile.readText().contains("-Didea.plugins.path="))
        assertEquals(true, notices.getCurrentNotificationPayload(since, ide)?.vmOptionsChanged)

        vmOptions.removePredefinedVmOptions(ide)
        // Removing the option leaves no enterprise config line behind.
        assertTrue(vmOptionsFile.readLines().none { it.startsWith("-Dtoolbox.enterprise.config") })
    }
}
