package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationType

/**
 * Application types referenced by name elsewhere; values must match the applicationType strings in
 * the feed.
 */
object WellKnownApplications {
    val Fleet = ApplicationType("Fleet")
    val Rider = ApplicationType("Rider")
    val Toolbox = ApplicationType("Toolbox")
    val Space = ApplicationType("Space")
    val Datalore = ApplicationType("Datalore")
}
