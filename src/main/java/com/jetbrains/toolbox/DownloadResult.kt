/*
 * Models a download outcome as a closed set of cases, so a `when` over it can be exhaustive;
 * isSuccessful is true only for NotModified and Downloaded.
 */
package com.jetbrains.toolbox

sealed class DownloadResult {
    abstract val isSuccessful: Boolean

    /**
     * A singleton that counts as success, so callers that check only isSuccessful handle it like
     * Downloaded.
     */
    object NotModified : DownloadResult() {
        override val isSuccessful: Boolean = true

        override fun toString(): String = "NotModified"
    }

    object Cancelled : DownloadResult() {
        override val isSuccessful: Boolean = false

        override fun toString(): String = "Cancelled"
    }

    /**
     * Failed may carry lastModified and eTag alongside the error; both default to null and
     * hasHeaders defaults to false.
     */
    data class Failed(
        val error: String,
        val hasHeaders: Boolean = false,
        val lastModified: String? = null,
        val eTag: String? = null,
    ) : DownloadResult() {
        override val isSuccessful: Boolean = false
    }

    data class NotConnected(val error: String) : DownloadResult() {
        override val isSuccessful: Boolean = false
    }

    data class Downloaded(
        val supportRanges: Boolean?,
        val lastModified: String?,
        val eTag: String?,
        val contentRange: String?,
        val contentType: String?,
        val downloadedSize: Long,
    ) : DownloadResult() {
        override val isSuccessful: Boolean = true
    }
}
