/*
 * Gives a default "Release" quality for null values and checks and compares qualities by their
 * order.
 */
package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.feed.ApplicationQuality

public val DefaultApplicationQuality: ApplicationQuality = ApplicationQuality("", "Release", 10000)

public fun ApplicationQuality?.orDefault(): ApplicationQuality =
    this ?: DefaultApplicationQuality

/**
 * Zero or negative orders are invalid.
 */
public fun ApplicationQuality.isValid(): Boolean =
    order > 0

/**
 * A lower order is better, so order 1 beats 10000.
 */
public fun ApplicationQuality.isBetterThan(q: ApplicationQuality): Boolean =
    this.order < q.order
