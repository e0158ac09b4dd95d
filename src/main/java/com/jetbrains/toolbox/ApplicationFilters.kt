/*
 * Combines several filters with logical AND.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationType

internal class ApplicationFilters(private vararg val filters: ApplicationFilter) : ApplicationFilter() {

    override fun accept(applicationType: ApplicationType): Boolean {
        // Stops at the first rejecting filter; with no filters, every type is accepted.
        return filters.all { it.accept(applicationType) }
    }
}
