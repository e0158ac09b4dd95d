/*
 * Writes the local applications filter and the global update-all-automatically flag into one
 * channel's settings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.SelfSettings

import kotlin.Unit

class LocalSettingsUpdater(
    private val filter: LocalApplicationsFilter,
    private val manager: ApplicationManagerImpl
) : (ChannelSettings) -> Unit {

    override fun invoke(channel: ChannelSettings) {
        channel.filter = filter.toFilterInSettings()
        // Read from the settings value current when invoke runs, not when the updater is built.
        channel.installAutomatically = manager.settingsManager.settings.value.tools.updateAllAutomatically
    }
}
