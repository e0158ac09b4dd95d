/*
 * Holds one patch from buildNumberFrom to buildNumberTo for a platform: where to download it, its
 * size, checksums, and optional auth, command and asserts.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber
import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults (type, auth, command, asserts) may be missing, but all
 * others must be present; the private platform is still serialized.
 */
@Serializable
data class Patch(
    val buildNumberFrom: BuildNumber,
    val buildNumberTo: BuildNumber,
    private val platform: ToolPlatform,
    val type: PatchFormat = PatchFormat.Unknown,
    val downloadUrl: String,
    val downloadSize: Long,
    val auth: Authenticator? = null,
    val checksums: List<RemoteChecksum>,
    val command: List<String> = emptyList(),
    val asserts: PatchAsserts? = null,
)
