/*
 * Stored JetBrains Account. The serial name is the type tag written for it among Account entries,
 * and allEmails defaults to just the primary email.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("jetbrains-account")
data class JetBrainsAccount(
    override val id: String,
    val name: String,
    override val fullName: String,
    val email: String,
    val allEmails: List<String> = listOf(email),
    override val lastRefreshedAt: Long? = null,
    override val refreshExpiresIn: Long? = null,
) : Account()
