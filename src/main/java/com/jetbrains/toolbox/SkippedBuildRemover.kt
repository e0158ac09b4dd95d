/*
 * Drops every skipped build equal to the install item's remote build from a channel, then stores a
 * copied filter.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

import kotlin.Unit

class SkippedBuildRemover(
    private val installItem: InstallItem
) : (ChannelSettings) -> Unit {
    override fun invoke(channel: ChannelSettings) {
        channel.filter = channel.filter.copy(skipped = channel.filter.skipped.filterNot(SkippedBuildMatcher(installItem)))
    }
}
