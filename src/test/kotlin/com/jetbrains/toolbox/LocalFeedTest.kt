/*
 * Tests the on-disk state of installed tools. Installed builds are read back from per-build .feed
 * marker files under apps/<type>/<channel>/<build>. Install and update history is kept in a JSON
 * file beside a channel's builds and yields rollback targets. Remote items are accepted, skipped
 * or declined according to a channel's update filter. The channel provider builds plain channels
 * that never count as installing, so the loader reports every valid build it finds.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.HistoryAction
import com.jetbrains.toolbox.datamodel.UpdateFilter
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationPackage
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemoteOs
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class LocalFeedTest {
    private val home: File = createTempDirectory("coreb-feed").toFile().also { it.deleteOnExit() }
    private val idea = ApplicationType("IDEA-U")

    private fun item(build: String, quality: ApplicationQuality? = null, major: ApplicationMajorVersion? = null) = RemoteFeedItem(
        applicationType = idea, name = "IntelliJ IDEA", version = build, build = BuildNumber(build), quality = quality, majorVersion = major,
        `package` = ApplicationPackage(RemoteOs.Linux, ApplicationPackageType.TarGz, "https://example.invalid/$build.tar.gz", 1, command = "bin/idea.sh"),
    )

    private val channels = object : LocalChannelProvider {
        override fun getChannel(channelDirectory: File, applicationType: ApplicationType, channelId: String, isDetected: Boolean) =
            LocalChannel(isDetected, channelDirectory, applicationType, channelId, false)
        override fun isInstalling(channel: LocalChannel) = false
    }

    /**
     * Creates the build folder and writes the build's serialized remote item into its feed marker,
     * as an installer would leave it.
     */
    private fun install(build: String, channel: String = "ch-0"): File =
        (home / "apps" / idea.value / channel / build).apply {
            mkdirs()
            LocalFeedItem.getFeedItemFile(this).writeText(jsonx.encodeToString(RemoteFeedItem.serializer(), item(build)))
        }

    @Test
    fun `installed builds are read back from their feed markers`() {
        install("241.1")
        install("242.2", "ch-1")
        install("latest")
        (home / "apps" / idea.value / "ch-0" / "broken").apply { mkdirs(); (this / ".feed").writeText("{") }

        // Sorting by channel makes the assertion independent of the order in which folders are
        // read.
        val items = LocalApplicationsFeedLoader(home).start(channels).sortedBy { it.channelId }
        // Neither the latest folder nor the broken marker yields an item. Only the two real builds
        // remain.
        assertEquals(listOf("ch-0" to BuildNumber("241.1"), "ch-1" to BuildNumber("242.2")), items.map { it.channelId to it.build })
        assertEquals(idea, items.first().channel.applicationType)
        // installDir is the path of the build folder itself.
        assertEquals((home / "apps" / idea.value / "ch-0" / "241.1").path, items.first().installDir)
    }

    @Test
    fun `history keeps the previous build as rollback target, a new install resets it`() {
        val dir = install("241.1")
        install("242.2")
        val items = LocalApplicationsFeedLoader(home).start(channels).sortedBy { it.build }
        // The history file sits in the channel folder, beside the build folders.
        val historyFile = dir.parentFile / ".history.json"
        LocalApplicationsHistoryImpl(historyFile).apply {
            addHistoryEntry(items[0], HistoryAction.Install)
            addHistoryEntry(items[1], HistoryAction.Update)
        }
        val reloaded = LocalApplicationsHistoryImpl(historyFile)
        // Read from the file after the update, the rollback target is the build installed before
        // it.
        assertEquals(BuildNumber("241.1"), reloaded.rollbackItem?.build)
        // The instant rollback item is resolved against the list of installed items, as is the
        // active item.
        assertEquals(items[0], reloaded.getInstantRollbackItem(items))
        assertEquals(items[1], reloaded.getActiveItem(items))

        // A fresh Install entry clears the rollback target, and that holds after reloading from
        // the file.
        reloaded.addHistoryEntry(items[1], HistoryAction.Install)
        assertNull(LocalApplicationsHistoryImpl(historyFile).rollbackItem)
    }

    @Test
    fun `channel update filter accepts, skips and declines`() {
        // The filter declines items of this quality.
        val eap = ApplicationQuality("", "EAP", 20000)
        // The filter is for one application type and lists 242.2 as skipped. An item of another
        // type is declined outright.
        val filter = LocalApplicationsFilter.fromSettingsJSON(ChannelSettings(UpdateFilter(idea, skipped = listOf(BuildNumber("242.2")))))
        assertEquals(AcceptionLevels.ACCEPTED, filter.accept(item("243.3")))
        assertEquals(AcceptionLevels.SKIPPED, filter.accept(item("242.2")))
        assertEquals(AcceptionLevels.DECLINED, filter.accept(item("243.4", eap)))
        assertEquals(AcceptionLevels.DECLINED, filter.accept(item("243.5").copy(applicationType = ApplicationType("PyCharm"))))

        // Toggling a major version limits accepted items to that major. Items from other majors
        // are declined.
        filter.toggleVersionFilter(ApplicationMajorVersion("2024.1", 20241))
        assertEquals(AcceptionLevels.DECLINED, filter.accept(item("243.6", major = ApplicationMajorVersion("2024.3", 20243))))
        assertEquals(AcceptionLevels.ACCEPTED, filter.accept(item("241.7", major = ApplicationMajorVersion("2024.1", 20241))))
        // The skipped list survives the toggle and is written back when the filter is converted to
        // settings.
        assertEquals(listOf(BuildNumber("242.2")), filter.toFilterInSettings().skipped)
    }
}
