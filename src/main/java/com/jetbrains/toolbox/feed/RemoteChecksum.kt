package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * One checksum of a remote file: algorithm ("sha-256", "sha-512") and its hex value.
 */
@Serializable
data class RemoteChecksum(val alg: String, val value: String)
