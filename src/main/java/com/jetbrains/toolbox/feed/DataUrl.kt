package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * This class represents a data url
 * That could be used to get any kind of media types encoded as a url
 *
 * @param value string representing the data of media type
 */
@JvmInline
@Serializable
value class DataUrl(val value: String)
