/*
 * Scans a three-level tree under the apps directory of home (application type, then channel, then
 * build) and turns each build directory holding a feed marker file into a LocalFeedItem. start
 * walks the tree, gets a channel from the LocalChannelProvider for every build, and passes each
 * build to loadFeedItem; refreshItem re-reads one build through the same routine. loadFeedItem
 * limits the marker's size, decodes it as a RemoteFeedItem, resolves the .app bundle on macOS for
 * dmg and zip packages, and drops invalid items. Failures are logged and turn into null or a
 * skipped build, so the scan itself goes on.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import java.io.File
import org.tinylog.kotlin.Logger

class LocalApplicationsFeedLoader(private val home: File) {
  fun start(locals: LocalChannelProvider): List<LocalFeedItem> {
    val homeDir = home / "apps"
    // listFiles returns null when the path is missing or is not a directory, so a home without an
    // apps directory gives an empty result.
    val appTypes = homeDir.listFiles() ?: emptyArray()
    val feedItems = mutableListOf<LocalFeedItem>()

    Logger.debug("Detected applications: $homeDir ${appTypes.joinToString()}")
    for (typeName in appTypes) {
      if (typeName.isDirectory) {
        val channelsDir = typeName.listFiles() ?: emptyArray()
        Logger.debug("Detected channels: $typeName")

        for (channelName in channelsDir) {
          if (channelName.isDirectory) {
            val buildsDir = channelName.listFiles() ?: emptyArray()
            Logger.debug("Detected builds: ${buildsDir.joinToString()}")

            for (buildName in buildsDir) {
              try {
                // An entry named "latest" is never loaded, whether or not it is a directory.
                if (buildName.name != "latest" && buildName.isDirectory) {

                  // The channel is requested again for every build in the same channel directory,
                  // always with isDetected set to false.
                  loadFeedItem(
                    channel = locals.getChannel(
                      channelDirectory = channelName,
                      applicationType = ApplicationType(typeName.name),
                      channelId = channelName.name,
                      isDetected = false
                    ),
                    buildDir = buildName.path
                  )?.let {
                    feedItems.add(it)
                  }
                }
              } catch (t: Throwable) {
                // The catch is per build, so one broken build is logged and its sibling builds are
                // still scanned.
                Logger.error(t, "Failed to load build $buildName of $channelName of $typeName")
              }
            }
          }
        }
      }
    }
    return feedItems
  }

  fun refreshItem(channel: LocalChannel, buildDir: String, item: RemoteFeedItem): LocalFeedItem? {
    return loadFeedItem(channel, buildDir)
  }

  private fun loadFeedItem(channel: LocalChannel, buildDir: String): LocalFeedItem? {
    val feedItemFile = LocalFeedItem.getFeedItemFile(buildDir)
    if (feedItemFile.exists() && feedItemFile.isFile) {
      // Markers over 5 * 1024 * 1024 = 5,242,880 bytes are refused before readText, so an
      // oversized file is never loaded into memory.
      if (feedItemFile.length() > 5 * 1024 * 1024) {
        Logger.debug("Failed to read .feed marker file. File is too big: ${feedItemFile.getAbsolutePath()}")
        return null
      }

      val marker = try {
        jsonx.decodeFromString(RemoteFeedItem.serializer(), feedItemFile.readText())
      } catch (e: Throwable) {
        Logger.debug("Failed to read .feed marker file. JSON Object was expected: ${feedItemFile.getAbsolutePath()}")
        return null
      }

      var appPath = buildDir
      if (OS.isMac && (marker.`package`.type == ApplicationPackageType.Dmg || marker.`package`.type == ApplicationPackageType.Zip)) {
        try {
          appPath = getMacAppUnderDirectory(File(appPath)).absolutePath
        } catch (e: Throwable) {
          // A dmg build without a resolvable .app is dropped, while a zip build stays and keeps
          // appPath equal to buildDir.
          if (marker.`package`.type == ApplicationPackageType.Dmg) {
            Logger. debug("Failed to resolve .app directory for 'dmg' package $marker from $buildDir")
            return null
          }
        }
      }

      // installPath is always the build directory, while appPath can point to the .app bundle
      // inside it.
      val theItem = LocalFeedItem.localApplication(
        baseItem = marker,
        installPath = buildDir,
        appPath = appPath,
        channel = channel,
      )

      // Items of type Datalore are kept even when isValid fails.
      if (!theItem.isValid() && theItem.applicationType != ApplicationType("Datalore")) {
        Logger.debug("Failed to read .feed marker file. RemoteFeedItem is not valid: ${feedItemFile.getAbsolutePath()}")
        return null
      }

      Logger.debug("Detected local application: $buildDir $theItem")
      return theItem
    }

    Logger.debug("No .feed marker file: $buildDir")
    return null
  }
}
