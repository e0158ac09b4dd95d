/*
 * Maps the feed's "os" strings to an enum. serialName holds the same text as each @SerialName, so
 * the feed value is available without the serializer.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Operating system named by a feed package or patch ("os" key); serialName is the feed's value.
 */
@Serializable
enum class RemoteOs(val serialName: String) {
    @SerialName("windows") Windows("windows"),
    @SerialName("mac") MacOs("mac"),
    @SerialName("linux") Linux("linux"),
}
