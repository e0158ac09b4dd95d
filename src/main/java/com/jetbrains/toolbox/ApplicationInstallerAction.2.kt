/*
 * Derives a file name from a URL's last segment, minus query and disallowed characters.
 */
package com.jetbrains.toolbox

fun filenameFromUrl(url: String): String {
    val last = url.substringAfterLast('/')
    val noQuery = if ('?' in last) last.substringBeforeLast('?') else last

    val cleaned = noQuery.replace(Regex("[^a-zA-Z0-9\\-.]"), "")

    return cleaned
}
