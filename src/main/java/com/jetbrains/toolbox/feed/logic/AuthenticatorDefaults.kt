package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.feed.Authenticator

/**
 * Each authenticator pairs a token source with the token type taken from it.
 */
public object AuthenticatorDefaults {
    @JvmStatic
    val JBA = Authenticator(
        source = "jetbrains_account",
        tokenType = "id_token"
    )
    @JvmStatic
    val Enterprise = Authenticator(
        source = "enterprise",
        tokenType = "access_token"
    )
}
