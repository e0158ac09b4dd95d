package com.jetbrains.toolbox.accounts.oauth

/**
 * The query of an OAuth2 redirect back to the app.
 */
data class OAuth2Response(
    val state: String?,
    val code: String?,
    val error: String? = null,
    val errorDescription: String? = null,
    val errorHint: String? = null,
    val redirectUri: String? = null,
)
