/*
 * Serializable Space organization account, tagged "space-account" for polymorphic encoding,
 * deriving its display name, domain and id from the stored fields.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.feed.DataUrl
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl.Companion.toHttpUrl

@Serializable
@SerialName("space-account")
data class SpaceAccount(
    private val firstName: String,
    private val lastName: String,
    private val username: String,
    val organizationName: String,
    val organizationLogo: DataUrl? = null,
    val instanceUrl: String,
    override val lastRefreshedAt: Long?,
    override val refreshExpiresIn: Long?,
) : Account() {

    /**
     * Computed once at construction; toHttpUrl throws IllegalArgumentException on a malformed
     * instanceUrl.
     */
    val domain: String = instanceUrl.toHttpUrl().host

    override val fullName: String get() = "$firstName $lastName"

    override val id: String get() = "$username-$instanceUrl"
}
