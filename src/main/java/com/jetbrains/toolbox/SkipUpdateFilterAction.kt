package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

/**
 * Settings mutator that replaces the stored filter with the converted local filter.
 */
internal class SkipUpdateFilterAction(private val filter: LocalApplicationsFilter) : (ChannelSettings) -> Unit {

    override fun invoke(it: ChannelSettings) {
        it.filter = filter.toFilterInSettings()
    }

}
