/*
 * Shared application type constants for comparing against feed items.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationType

object WellKnownApplications {
    val fleet = ApplicationType("Fleet")
    val rider = ApplicationType("Rider")
    val toolbox = ApplicationType("Toolbox")
    val space = ApplicationType("Space")
    val datalore = ApplicationType("Datalore")
}
