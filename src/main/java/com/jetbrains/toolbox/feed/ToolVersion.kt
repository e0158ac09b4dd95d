/*
 * Describes one tool version read from serialized feed data and converts it to the model's version
 * type, leaving the builds list out.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * The private whatsNew field defaults to null when the data lacks it, and only toTVersion passes
 * it on.
 */
@Serializable
data class ToolVersion(
    val name: String,
    val order: Int,
    val quality: ApplicationQuality,
    val majorVersion: ApplicationMajorVersion,
    val icon: DataUrl?,
    private val whatsNew: WhatsNew? = null,
    val builds: List<Build>
) {
    /** This version as the tool model holds it. */
    fun toTVersion() = com.jetbrains.toolbox.model.TVersion(name, order, quality, majorVersion, icon, whatsNew)
}
