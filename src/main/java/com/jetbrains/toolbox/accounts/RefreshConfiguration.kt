/*
 * Describes a refresh request: its endpoint, its body parameters and an optional Authorization
 * header.
 */
package com.jetbrains.toolbox.accounts

/**
 * Where and how a refresh token is exchanged for a new access token.
 */
class RefreshConfiguration(
    val refreshUrl: String,
    val parameters: Map<String, String>,
    val authorization: String? = null,
    val contentType: ContentType = ContentType.FORM_URL_ENCODED,
) {
    /**
     * Selects how parameters are encoded in the body.
     */
    enum class ContentType { FORM_URL_ENCODED, JSON }
}
