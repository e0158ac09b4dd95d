package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * Expected size and checksums of a file a patch is asserted against.
 */
@Serializable
data class AssertChecksum(
    val path: String = "",
    val size: Long,
    val checksums: List<RemoteChecksum> = emptyList(),
)
