package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

/**
 * Settings mutator that overwrites the automatic install flag with the given value.
 */
internal class SetAutoUpdateSettingAction(private val autoUpdate: Boolean) : (ChannelSettings) -> Unit {

    override fun invoke(channelSettings: ChannelSettings) {
        channelSettings.installAutomatically = autoUpdate
    }

}
