package com.jetbrains.toolbox.accounts.oauth.space

/**
 * The OAuth client of the app in Space and the redirect back to it.
 */
object SpaceAccountConstants {
    const val CLIENT_ID = "YOUR_SPACE_CLIENT_ID"
    const val REDIRECT_URI = "jetbrains://toolbox/space/auth"
}
