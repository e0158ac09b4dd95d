/*
 * Accepts every application type except the toolbox entry in WellKnownApplications.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationType

class UpdateManagerApplicationsFilter : ApplicationFilter() {
  override fun accept(applicationType: ApplicationType) = applicationType != WellKnownApplications.toolbox
}
