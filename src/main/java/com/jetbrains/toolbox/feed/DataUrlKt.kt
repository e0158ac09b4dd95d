@file:JvmName("DataUrlKt")

package com.jetbrains.toolbox.feed

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.regex.Pattern

// pattern should be standard, but the data after comma doesn't have to be base64
private val dataUrlRegex = Pattern.compile("data:([^;]+)((?:;base64)?),(.*)")

/**
 * In case of success it returns [Pair]<[String], [ByteArray]> - Pair of media type of raw data
 * In case of error it returns null
 */
fun mediaTypeToRawData(dataUrl: DataUrl): Pair<String, ByteArray>? {
    val matcher = dataUrlRegex.matcher(dataUrl.value)

    // matches() requires the whole string to fit, so text before "data:" or a missing comma yields
    // null.
    val groups = matcher.takeIf { it.matches() } ?: return null

    // either "" or ";base64"
    val isBase64 = groups.group(2).isNotEmpty()

    val mediaType = groups.group(1)
    val data = groups.group(3)

    val rawData = if (isBase64) {
        try {
            Base64.getUrlDecoder().decode(data)
        } catch (e: IllegalArgumentException) {
            // Fallback for standard Base64 with '+' and '/'. If this decoder also rejects the
            // data, the IllegalArgumentException propagates instead of returning null.
            Base64.getDecoder().decode(data)
        }
    } else {
        // Percent-decoded text is re-encoded as UTF-8, so the bytes may differ from the original
        // octets.
        URLDecoder.decode(data, StandardCharsets.UTF_8).toByteArray(StandardCharsets.UTF_8)
    }
    return mediaType to rawData
}
