package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.logic.orMax
import java.io.File

/**
 * A leftover IDE directory.
 *
 * @param directory The leftover directory
 * @param [directoryInfo] Additional directory information, if available.
 * @param application The IDE the directory belongs to.
 */
data class LeftoverIDEDirectoryInfo(
    val directory: File,
    val directoryInfo: DirectoryInfo?,
    val application: Companion.Application,
) {
    /**
     * Application is nested here, so outside code names it as
     * LeftoverIDEDirectoryInfo.Companion.Application.
     */
    companion object {
        /**
         * The IDE product also known as Application
         * @param applicationType The IDE product type
         * @param version IDE version
         * @param displayName A short or full name of the IDE product
         */
        data class Application(val applicationType: ApplicationType, val version: BuildNumber, val displayName: String) {
            fun getFullName(): String {
                // Renders as the display name and version separated by one space.
                return "$displayName $version"
            }

            companion object {
                // Orders by the raw application type string, then by version
                val COMPARATOR: Comparator<Application> =
                    Comparator.comparing<Application, String> { it.applicationType.id }
                        .thenComparing<BuildNumber> { it.version }

                /**
                 * The version comes from the feed item's major version via orMax(), so an item
                 * with no major version maps to the maximum one and sorts after every concrete
                 * version of the same type.
                 */
                fun RemoteFeedItem.toApplication() = Application(
                    applicationType, BuildNumber(majorVersion.orMax().name), name
                )
            }
        }
    }
}
