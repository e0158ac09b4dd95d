/*
 * Pairs a feed URL with an optional authenticator and a flag defaulting to false.
 */
package com.jetbrains.toolbox.feed

data class FeedLocation(
    val url: String,
    val authenticator: Authenticator? = null,
    val shouldSkipUpdateWhenUnauthorized: Boolean = false
)
