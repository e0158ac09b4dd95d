/*
 * Keeps only local entries whose feed item matches both the given application type and build
 * number.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.feed.ApplicationType

internal fun List<ApplicationManagerModelLocalEntryModel>.filterByBuild(
  build: BuildNumber,
  applicationType: ApplicationType
) = this.filter { it.feedItem.applicationType == applicationType && it.feedItem.build == build }
