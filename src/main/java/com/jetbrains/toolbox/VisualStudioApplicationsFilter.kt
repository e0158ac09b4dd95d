/*
 * Rejects any application type with the VisualStudio prefix and accepts all others.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationType

class VisualStudioApplicationsFilter: ApplicationFilter() {
    override fun accept(applicationType: ApplicationType): Boolean {
        return !VisualStudio.isVisualStudioApplicationType(applicationType)
    }
}
