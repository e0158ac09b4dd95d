package com.jetbrains.toolbox.fleet

import kotlinx.serialization.Serializable

/**
 * Asks a running Fleet to open [url]; [secret] is the one from its proc file.
 */
@Serializable
data class OpenUrlRequest(val url: String, val secret: String)
