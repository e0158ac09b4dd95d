/*
 * Predicate that is true for a build number equal to the install item's remote build.
 */
package com.jetbrains.toolbox

class SkippedBuildMatcher(
    private val installItem: InstallItem
) : (BuildNumber) -> Boolean {
    override fun invoke(number: BuildNumber) = number == installItem.remoteItem.build
}
