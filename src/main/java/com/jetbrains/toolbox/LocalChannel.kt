/*
 * Holds the serializable description of one application channel: its directory, application type,
 * id, and detected and installing flags, with the directory written through FileSerializer.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.feed.ApplicationType
import java.io.File
import kotlinx.serialization.Serializable

/**
 * Encapsulates data about a specific channel.
 */
@Serializable
data class LocalChannel(
    val isDetected: Boolean,
    @Serializable(with = FileSerializer::class)
    val channelDirectory: File,
    val applicationType: ApplicationType,
    val channelId: String,
    val isInstalling: Boolean
) {

    override fun toString(): String {
        return "Channel: $channelDirectory"
    }

    /**
     * Keeps only the application type and channel id, and drops the directory and flags.
     */
    fun toApplicationIdAndChannel() = ApplicationIdAndChannel(
        applicationType, channelId
    )
}
