/*
 * Serializable pair of word lists for stdout and stderr, each empty when the input omits it.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
class PatchAssertsStopwords(
    val stdout: List<String> = emptyList(),
    val stderr: List<String> = emptyList()
) {
    override fun toString(): String = "PatchAssertsStopwords(stdout=$stdout, stderr=$stderr)"

    override fun hashCode(): Int {
        var result = stdout.hashCode()
        // List hashes follow element order, so the same words in another order hash and compare as
        // different.
        result = result * 31 + stderr.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PatchAssertsStopwords) return false
        if (stdout != other.stdout) return false
        if (stderr != other.stderr) return false
        return true
    }
}
