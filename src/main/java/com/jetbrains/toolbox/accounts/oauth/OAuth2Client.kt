/*
 * Exchanges an authorization redirect for a token within one login attempt.
 */
package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.datamodel.OAuth2Token

/**
 * One pending authorization attempt.
 */
interface OAuth2Client {
    val authUrl: String
    /**
     * May be null. Login logs then name "an unknown host".
     */
    val baseUrl: String?
    val authConfiguration: AuthConfiguration

    suspend fun fetchFromCode(response: OAuth2Response): OAuth2Token
}
