/*
 * Builds local feed items for detected Visual Studio installations and reads hive and instance
 * identity back out of them. makeVisualStudioFeedItem stores the hive as "/RootSuffix <hive>"
 * launch arguments and stores the instance id joined with the hive as the channel id. getHive and
 * getInstanceId reverse those encodings, so they must stay in step with getChannel. Application
 * types are "VisualStudio" plus the version, which isVisualStudioApplicationType matches by
 * prefix.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationPackage
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.feed.logic.DefaultApplicationQuality
import com.jetbrains.toolbox.feed.logic.MaxApplicationMajorVersion
import java.io.File

class VisualStudio {
    companion object {
        private val VS_APP_TYPE = ApplicationType("VisualStudio")

        fun makeVisualStudioFeedItem(
            devenvExePath: File,
            version: String,
            hive: String,
            instanceId: String?,
            presentableVersion: String
        ): LocalFeedItem {
            // An empty hive means the default hive: no title suffix and no extra launch arguments.
            val hiveSuffix = if (hive.isEmpty()) "" else " ($hive hive)"
            val startArguments = if (hive.isEmpty()) emptyList() else listOf("/RootSuffix", hive)

            val appType = applicationTypeForVersion(version)
            val presentableGroup = presentableVersion + hiveSuffix
            val versionFromShortNumber = BuildNumber(version)
            val iconUrl = getIconUrlFromExe(devenvExePath)

            // The package launches devenv.exe with the hive arguments; the remaining fields are
            // empty or zero.
            val pkg = ApplicationPackage(
                RemoteOs.Windows, ApplicationPackageType.Copy, "", 0, null,
                emptyList(), 0, "devenv.exe", startArguments, null, false, emptyMap()
            )

            val remoteFeedItem = RemoteFeedItem(
                appType, presentableVersion, emptyList(), null, presentableGroup, 0, null,
                null, null, iconUrl, "https://www.visualstudio.com/", version, MaxApplicationMajorVersion, versionFromShortNumber,
                quality = DefaultApplicationQuality, `package` = pkg
            )

            val title =
                if (hiveSuffix.isEmpty()) "ReSharper in $presentableVersion" else "ReSharper in ${presentableVersion.replace(
                    "Visual Studio",
                    "VS"
                )}$hiveSuffix"
            // The origin is the directory that holds devenv.exe.
            val origin = devenvExePath.parent

            return LocalFeedItem.detectedApplication(
                remoteFeedItem,
                origin,
                getChannel(hive, instanceId),
                windowsUninstallerFile = null,
                title = title
            )
        }

        fun getInstanceId(feedItem: LocalFeedItem): String? {
            val hive = getHive(feedItem)
            // Ids equal to the hive or "Default" carry no instance id; otherwise the hive is
            // stripped, e.g. "abc123Exp" with hive "Exp" gives "abc123".
            return when (feedItem.channel.channelId) {
                hive, "Default" -> null
                else -> feedItem.channel.channelId.removeSuffix(hive)
            }
        }

        fun getHive(feedItem: LocalFeedItem): String {
            val startArguments = feedItem.feedItem.`package`.arguments
            val index = startArguments.indexOf("/RootSuffix")
            // A missing flag, or a flag with no following value, gives the default hive "".
            return if (index == -1 || index >= startArguments.size - 1)
                ""
            else
                startArguments[index + 1]
        }

        /**
         * Prefix match, so every version-specific type counts.
         */
        fun isVisualStudioApplicationType(applicationType: ApplicationType) =
            applicationType.value.startsWith(VS_APP_TYPE.value)

        private fun applicationTypeForVersion(vsVersion: String): ApplicationType {
            return ApplicationType(VS_APP_TYPE.value + vsVersion)
        }

        fun getChannel(hive: String, instanceId: String?): LocalChannel {
            // Instance "abc" with hive "Exp" gives "abcExp"; no instance and no hive gives
            // "Default".
            val id = when {
                instanceId != null -> instanceId + hive
                hive.isEmpty() -> "Default"
                else -> hive
            }
            return LocalChannel(true, File(""), VS_APP_TYPE, id, false)
        }
    }
}
