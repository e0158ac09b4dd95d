/*
 * Tests how the channel's VM options file drives the IntelliJ settings section. The first test
 * writes ch-0/241.1.vmoptions by hand, reads it into a ToolSettingsModel, edits the model and
 * writes it back. The second test checks that IntelliJSettings.applyPluginsDirectory moves a
 * plugins path that points at the previous build's plugins to the updated build's plugins. Both
 * tests share one channel directory, with installs in subfolders named by build.
 */
package com.jetbrains.toolbox.datamodel.settings

import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.CoreTestData
import com.jetbrains.toolbox.IntelliJSettings
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.IntelliJModel
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.pluginsPath
import com.jetbrains.toolbox.vmOptionsPath
import com.jetbrains.toolbox.feed.IntelliJPlatformData
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxy
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class IntelliJSettingsModelSectionProviderTest {
    private val channelDir = File(Files.createTempDirectory("vmoptions").toFile().apply { deleteOnExit() }, "ch-0")

    @Test
    fun `heap size and data location are read from and written to the channel vmoptions`() = runBlocking {
        val dir = File(channelDir, "241.1").apply { mkdirs() }
        // The feed's own vmoptions set 750m, which becomes defaultXmx.
        val feedItem = CoreTestData.remoteItem("241.1").copy(intelliJPlatform = IntelliJPlatformData(vmoptionsContent = "-Xmx750m\n"))
        val item = LocalFeedItem.localApplication(feedItem, dir.path, dir.path, CoreTestData.channel(channelDir))
        val vmoptions = File(channelDir, "241.1.vmoptions")
        // Uses the canonical path, so the expected dataLocation matches the text written into the
        // file.
        val data = File(channelDir, "data").canonicalPath
        // The config and system paths both sit under data, and the model reports that folder as
        // one data location.
        vmoptions.writeText("-Xmx2048m\n-Didea.config.path=$data/config\n-Didea.system.path=$data/system\n")

        val provider = IntelliJSettingsModelSectionProvider(ChannelSettingsManager(), object : IntelliJPluginsProxy {
            override fun resolveLocalPlugins(item: LocalFeedItem) = null
        })
        val model = ToolSettingsModel()
        provider.generateModelSettingsSection(item, model, emptyList())
        // the default heap size comes from the feed's vmoptions when the feed names none
        assertEquals(IntelliJModel(xmx = "2048m", defaultXmx = "750m", dataLocation = data), model.intellij)

        // An empty data location removes the config path line when the model is applied.
        model.intellij = model.intellij!!.copy(xmx = "4096m", dataLocation = "")
        provider.applyModelSettingsSection(item, model)
        val text = vmoptions.readText()
        assertTrue("-Xmx4096m" in text, text)
        assertFalse("idea.config.path" in text, text)
    }

    @Test
    fun `an update moves the plugins path that the channel manages to the new version's plugins`() {
        // Two installs of the same channel; the first is the previous build and the second the
        // update.
        val (previous, updated) = listOf("241.1", "241.2").map { build ->
            val dir = File(channelDir, build).apply { mkdirs() }
            val feedItem = CoreTestData.remoteItem(build).copy(intelliJPlatform = IntelliJPlatformData(vmoptionsContent = ""))
            LocalFeedItem.localApplication(feedItem, dir.path, dir.path, CoreTestData.channel(channelDir))
        }
        // The updated build's vmoptions still point at the previous build's plugins folder.
        updated.vmOptionsPath.writeText("-Didea.plugins.path=${previous.pluginsPath.canonicalPath}\n")

        IntelliJSettings.applyPluginsDirectory(updated, previous, object : IntelliJPluginsProxy {
            override fun resolveLocalPlugins(item: LocalFeedItem) = null
        })
        // The managed path now names the updated build's plugins folder.
        assertEquals(updated.pluginsPath.canonicalPath, IntelliJSettings.getChannelVmOptions(updated).getSystemProperty("idea.plugins.path"))
    }
}
