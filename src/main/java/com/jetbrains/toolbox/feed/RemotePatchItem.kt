package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * One patch of the feed ("patches"): turns build [buildFrom] of [applicationType] into [buildTo].
 */
@Serializable
data class RemotePatchItem(
    @SerialName("id")
    val applicationType: ApplicationType,
    @SerialName("from")
    val buildFrom: BuildNumber,
    @SerialName("to")
    val buildTo: BuildNumber,
    val os: RemoteOs? = null,
    val format: PatchFormat = PatchFormat.Unknown,
    val url: String,
    val size: Long,
    val auth: Authenticator? = null,
    val checksums: List<RemoteChecksum> = emptyList(),
    val command: List<String> = emptyList(),
    val asserts: PatchAsserts? = null,
    val requirements: JsonObject? = null,
)
