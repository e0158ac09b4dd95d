package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Says which account's token a download needs: the token source ("jetbrains_account",
 * "enterprise") and which token of it ("id_token", "access_token").
 */
@Serializable
data class Authenticator(
    val source: String,
    @SerialName("token_type")
    val tokenType: String,
)
