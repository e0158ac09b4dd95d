package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Represents a package of an application, as described in the feed.
 */
@Serializable
data class ApplicationPackage(
    val os: RemoteOs,
    val type: ApplicationPackageType,

    /**
     * Full url to the remote package file
     */
    val url: String,

    /**
     * Size of the remote package file
     */
    val size: Long,

    /**
     * Optional authenticator to apply when downloading
     */
    val auth: Authenticator? = null,

    /**
     * Optional checksums of the file
     */
    val checksums: List<RemoteChecksum> = emptyList(),

    /**
     * When dealing with archives, can indicate that we should strip directories.
     */
    @SerialName("strip_directories")
    val stripDirectories: Int = 0,

    /**
     * Suggests a binary to execute when starting the application
     */
    val command: String = "",

    /**
     * Additional arguments to pass to the application when starting it
     */
    val arguments: List<String> = emptyList(),

    /**
     * Optional requirements of the package, kept as raw JSON
     */
    val requirements: JsonObject? = null,

    /**
     * Whether the .app bundle is located in a subdirectory of the package; defaults to true.
     */
    @SerialName("scan-for-app")
    val dotAppIsSubdir: Boolean = true,

    /**
     * Additional entries for the application's .desktop file
     */
    @SerialName("desktop_file_additional_entries")
    val dotDesktopExtraEntries: Map<String, String> = emptyMap(),
)
