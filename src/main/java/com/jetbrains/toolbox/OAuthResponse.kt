package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import java.net.URI

/**
 * Reads an OAuth2 redirect such as jetbrains://toolbox/jba/auth?code=..&state=..; the redirect URI
 * is its redirect_uri parameter, null when the redirect carries none (the code exchange then sends
 * the configured redirect URL and checks nothing more).
 */
fun URI.toOAuthResponse(): OAuth2Response {
    val query = parseQuery(this)
    return OAuth2Response(
        state = query["state"],
        code = query["code"],
        error = query["error"],
        errorDescription = query["error_description"],
        errorHint = query["error_hint"],
        redirectUri = query["redirect_uri"],
    )
}
