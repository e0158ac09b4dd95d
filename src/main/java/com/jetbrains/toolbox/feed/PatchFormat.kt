/*
 * Serialized names: intellij_patch maps to IntelliJ, unknown to Unknown.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PatchFormat {
    @SerialName("intellij_patch") IntelliJ,
    @SerialName(value = "unknown") Unknown,
}
