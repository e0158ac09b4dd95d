/*
 * Extracts the host from a git remote URL. Text whose part before the first dot contains "//" is
 * parsed as a URI. Any other text is treated as scp-like syntax and matched with a
 * case-insensitive regex, giving null when nothing matches.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger
import java.util.regex.Pattern

class HostResolver {

    private val hostPattern = "([a-z0-9]+[\\.]?)+\\.[a-z]+"
    private val userNamePattern = "([a-z0-9]+@)?"

    fun getGitHost(url: String): String? {

        return if (url.substringBefore(".").contains("//")) {
            val uri = url.toURI()
            // An unparsable URI, or one without a host, yields null.
            uri?.host
        } else {
            tryToGetFromScp(url)
        }
    }

    private fun tryToGetFromScp(url: String): String? {
        val regex = "$userNamePattern$hostPattern:"
        with(regex.toPattern(Pattern.CASE_INSENSITIVE).matcher(url)) {
            return if (find()) {
                val match = this.group()
                match.substringAfter("@").substringBefore(":")
            } else {
                Logger.warn("Url is not scp-like: $url")
                null
            }
        }
    }

}

/**
 * The URI this text names, or null when it is not a valid URI.
 */
fun String.toURI(): java.net.URI? = runCatching { java.net.URI(this) }.getOrNull()
