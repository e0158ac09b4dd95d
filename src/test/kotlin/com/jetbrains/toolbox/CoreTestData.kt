/*
 * Builds fixtures: remote feed items with overridable package details, channels over a directory,
 * installed builds on disk, and progresses, so the tests share one shape of data.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationPackage
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteChecksum
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.i18n.trl
import java.io.File

/** Feed items, installed builds and progresses for the core tests. */
internal object CoreTestData {
    /**
     * The download URL always ends in .tar.gz and names the build, whatever package type is
     * chosen; the OS is always Linux.
     */
    fun remoteItem(
        build: String,
        type: ApplicationPackageType = ApplicationPackageType.TarGz,
        size: Long = 100,
        checksums: List<RemoteChecksum> = emptyList(),
        stripDirectories: Int = 0,
        id: String = "IDEA-U",
    ) = RemoteFeedItem(
        applicationType = ApplicationType(id),
        name = "IDE",
        version = build,
        build = BuildNumber(build),
        `package` = ApplicationPackage(RemoteOs.Linux, type, "https://download.test/ide-$build.tar.gz", size, checksums = checksums, stripDirectories = stripDirectories),
    )

    fun channel(dir: File, id: String = "IDEA-U", channelId: String = "ch-0") =
        LocalChannel(false, dir, ApplicationType(id), channelId, false)

    /** An installed build under [channelDir]/[build], with its marker. */
    fun localItem(channelDir: File, build: String, channelId: String = "ch-0"): LocalFeedItem {
        // Creates channelDir/build, for example ch-0/1.0, and writes an empty JSON object to .feed
        // inside it.
        val dir = File(channelDir, build).apply { mkdirs() }
        File(dir, ".feed").writeText("{}")
        // The same directory path is passed twice, and the channel keeps the default tool id,
        // matching remoteItem.
        return LocalFeedItem.localApplication(remoteItem(build), dir.path, dir.path, channel(channelDir, channelId = channelId))
    }

    /**
     * Built exactly as in ActionProgressTest.
     */
    fun progress() = ActionProgress(1, trl("test"), ActionProgress.ProgressType.NORMAL, true)
}
