/*
 * Function object that writes a local applications filter and an auto-install flag into each
 * ChannelSettings it is given.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

internal class ChannelSettingsUpdate(private val filter: LocalApplicationsFilter, private val installAutomatically: Boolean) :
    (ChannelSettings) -> Unit {
    override fun invoke(settings: ChannelSettings) {
        settings.filter = filter.toFilterInSettings()
        // The OR lets this update switch auto-install on but never off.
        settings.installAutomatically = settings.installAutomatically || installAutomatically
    }
}
