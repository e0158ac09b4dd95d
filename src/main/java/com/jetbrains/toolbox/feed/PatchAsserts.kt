/*
 * Serializable model of a patch's assertions: stop words read from the stop_words key plus
 * checksums, each empty when the input omits it.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class PatchAsserts(
    @SerialName("stop_words")
    val stopwords: PatchAssertsStopwords = PatchAssertsStopwords(),
    val checksums: List<AssertChecksum> = emptyList()
) {
    override fun toString(): String = "PatchAsserts(stopwords=$stopwords, checksums=$checksums)"

    override fun hashCode(): Int {
        var result = stopwords.hashCode()
        // Both field hashes are mixed with multiplier 31, so objects that equals accepts, which
        // compares the same two fields, hash alike.
        result = result * 31 + checksums.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PatchAsserts) return false
        if (stopwords != other.stopwords) return false
        if (checksums != other.checksums) return false
        return true
    }
}
