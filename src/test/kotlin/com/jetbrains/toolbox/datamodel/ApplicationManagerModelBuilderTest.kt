/*
 * Checks how ApplicationManagerModelBuilder chooses update offers for an installed tool from a
 * remote feed. A fixed remote list is used: three IDEA-U majors and one PyCharm-P build. Build
 * 240.1 of IDEA-U is installed in channel ch-0. build() runs the builder again on each call, so
 * changes made to the shared channelSettings show up in a fresh model. The second half marks 242.1
 * as skipped in the channel filter and expects the next newest build to be offered.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.CoreTestData
import com.jetbrains.toolbox.LocalApplicationsHistoryHolderImpl
import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.LocalChannelProvider
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.feed.ApplicationType
import java.io.File
import java.nio.file.Files
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking

class ApplicationManagerModelBuilderTest {
    /**
     * The directory name ch-0 is the channel id that findLocalEntry looks up.
     */
    private val channelDir = File(Files.createTempDirectory("model").toFile().apply { deleteOnExit() }, "ch-0")
    private val channelSettings = ChannelSettingsManager()
    private val builder = ApplicationManagerModelBuilder(
        object : SettingsManager {
            override var proxyPassword = ""
            override val settings = MutableStateFlow(SelfSettings())
            override val coroutineContext = EmptyCoroutineContext
        },
        channelSettings,
        LocalApplicationsHistoryHolderImpl(),
        object : LocalChannelProvider {
            // Nothing in these tests asks the provider for a channel, and any call here throws.
            override fun getChannel(channelDirectory: File, applicationType: ApplicationType, channelId: String, isDetected: Boolean) = error("unused")
            override fun isInstalling(channel: LocalChannel) = false
        },
        emptyList(),
    )
    // one build per major version: the model keeps only the newest build of each quality and major
    private fun item(build: String, id: String = "IDEA-U") =
        CoreTestData.remoteItem(build, id = id).copy(majorVersion = ApplicationMajorVersion(build, build.substringBefore('.').toInt()))
    /**
     * Gives IDEA-U builds in majors 240, 241 and 242, plus PyCharm-P in major 241. item takes the
     * major from the text before the first dot, so "241.5" gives 241.
     */
    private val remote = listOf("240.1", "241.5", "242.1").map { item(it) } + item("241.3", id = "PyCharm-P")

    private fun build() = runBlocking {
        // The install folder is named after the build and sits inside the channel directory.
        val dir = File(channelDir, "240.1").apply { mkdirs() }
        val installed = LocalFeedItem.localApplication(item("240.1"), dir.path, dir.path, CoreTestData.channel(channelDir))
        builder.buildModel(remote, emptyList(), emptyList(), listOf(installed), emptyList(), emptyList())
    }

    @Test
    fun `an installed tool is offered the newest build its channel filter accepts`() {
        val model = build()
        val entry = model.findLocalEntry(ApplicationType("IDEA-U"), "ch-0")!!
        assertEquals(BuildNumber("242.1"), entry.getDefaultUpdateItem()?.remoteItem?.build)
        // Only the installed IDEA-U has an update to offer; PyCharm-P exists only as a remote
        // entry.
        assertEquals(1, model.getDefaultUpdatesCount())
        // The PyCharm-P remote entry lists its one build.
        assertEquals(BuildNumber("241.3"), model.findRemoteEntry(ApplicationType("PyCharm-P"))!!.toJSON().versions.map { it.build }.single())

        // a skipped build is passed over for the next one, and stays available on request
        runBlocking {
            // The filter change is stored in the shared manager, so the next build() sees it.
            channelSettings.updateSettings(entry.getChannel()) { it.filter = it.filter.copy(skipped = listOf(BuildNumber("242.1"))) }
        }
        val skipping = build().findLocalEntry(ApplicationType("IDEA-U"), "ch-0")!!
        assertEquals(BuildNumber("241.5"), skipping.getDefaultUpdateItem()?.remoteItem?.build)
    }
}
