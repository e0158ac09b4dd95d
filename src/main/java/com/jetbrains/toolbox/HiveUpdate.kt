package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.ReSharperChannelSettings

/**
 * Replaces the hive while keeping the current active build.
 */
private class HiveUpdate(private val newHiveName: String) : (ChannelSettings) -> Unit {
	override fun invoke(it: ChannelSettings) {
		it.resharper = ReSharperChannelSettings(
			newHiveName,
			it.resharper?.activeBuild
		)
	}
}
