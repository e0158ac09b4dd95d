/*
 * Pairs a freshness level with an expiry instant, checked against the system clock.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class FreshnessPeriod(val freshness: Freshness, val until: Instant) {
    val isFresh: Boolean
        get() = when (freshness) {
            // Installed is never fresh, whatever its until instant.
            Freshness.Installed -> false
            else -> until > Clock.System.now()
        }


    /**
     * True only while fresh and the target has fewer days, e.g. Revealed (30) to Explored (14),
     * not to Unseen (120).
     */
    fun canBeUpgradedTo(targetFreshness: Freshness): Boolean = when {
        !isFresh -> false
        else -> this.freshness.days.days > targetFreshness.days.days
    }
}
