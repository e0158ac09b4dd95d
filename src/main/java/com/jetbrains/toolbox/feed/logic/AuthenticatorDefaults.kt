package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.feed.Authenticator

/**
 * Each authenticator pairs a key with the token field read from the response.
 */
public object AuthenticatorDefaults {
    @JvmStatic
    val JBA = Authenticator(
        key = "jetbrains_account",
        fieldName = "id_token"
    )
    @JvmStatic
    val Enterprise = Authenticator(
        key = "enterprise",
        fieldName = "access_token"
    )
}
