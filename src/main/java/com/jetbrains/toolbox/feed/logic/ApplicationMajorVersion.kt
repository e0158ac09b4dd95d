/*
 * Gives a fallback major version for null values and checks whether a major version's order is
 * usable.
 */
package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.feed.ApplicationMajorVersion

/**
 * Uses Int.MAX_VALUE, the largest possible order, and an empty name.
 */
public val MaxApplicationMajorVersion: ApplicationMajorVersion = ApplicationMajorVersion("", Int.MAX_VALUE)

public fun ApplicationMajorVersion?.orMax(): ApplicationMajorVersion =
    this ?: MaxApplicationMajorVersion

/**
 * Zero or negative orders count as invalid.
 */
public fun ApplicationMajorVersion.isValid(): Boolean =
    order > 0
