/*
 * Describes one downloadable package for a platform: its URL, size, checksums, optional
 * authenticator and further settings.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * During deserialization any field with a default may be omitted, while platform, type,
 * downloadUrl and downloadSize must be present.
 */
@Serializable
data class Distribution(
    val platform: ToolPlatform,
    val type: ApplicationPackageType,
    val stripDirectories: Int = 0,
    val command: String? = null,
    val arguments: List<String> = listOf(),
    val downloadUrl: String,
    val downloadSize: Long,
    val auth: Authenticator? = null,
    val checksums: List<RemoteChecksum> = listOf(),
    val requirements: Map<String, Map<String, String>> = mapOf(),
    val dotAppIsSubdir: Boolean = true,
    val dotDesktopExtraEntries: Map<String, String> = mapOf(),
)
