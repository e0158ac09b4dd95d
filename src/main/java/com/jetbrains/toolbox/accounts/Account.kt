/*
 * Sealed serializable account base whose two getters judge the refresh window from epoch-second
 * timestamps against the current time.
 */
package com.jetbrains.toolbox.accounts

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
sealed class Account {
    abstract val id: String
    abstract val fullName: String
    abstract val lastRefreshedAt: Long?
    abstract val refreshExpiresIn: Long?
    val expired: Boolean
        get() {
            // A missing lifetime means never expired, while a lifetime with no refresh time counts
            // as expired.
            val expiresIn: Long = refreshExpiresIn ?: return false
            val lastRefreshedAt: Long = lastRefreshedAt ?: return true
            return lastRefreshedAt + expiresIn <= Instant.now().epochSecond
        }
    val willExpire: Boolean
        get() {
            val lastRefreshedAt = lastRefreshedAt ?: return true
            val expiresIn: Long = refreshExpiresIn ?: Duration.ofDays(30).seconds
            val remaining = ((lastRefreshedAt + expiresIn) - Instant.now().epochSecond)
            // With the 30-day default, this turns true once 15 days or fewer remain; the 3-day
            // floor matters only for short lifetimes.
            return (remaining <= expiresIn / 2 || remaining <= Duration.ofDays(3).seconds)
        }

}
