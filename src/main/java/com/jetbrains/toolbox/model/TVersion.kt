/*
 * Defines a plain serializable record for one version: a name, an integer order and a quality,
 * plus three optional details typed by the feed package.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.DataUrl
import com.jetbrains.toolbox.feed.WhatsNew
import kotlinx.serialization.Serializable

/**
 * The three nullable properties have no defaults, so kotlinx.serialization with default settings
 * still expects their keys in the input, though they may hold null.
 */
@Serializable
data class TVersion(
    val name: String,
    val order: Int,
    val quality: ApplicationQuality,
    val majorVersion: ApplicationMajorVersion?,
    val icon: DataUrl?,
    val whatsNew: WhatsNew?
)
