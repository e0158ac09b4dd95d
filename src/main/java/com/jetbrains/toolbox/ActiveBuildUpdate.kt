package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.ReSharperChannelSettings

/**
 * Replaces the active build while keeping the current hive.
 */
private class ActiveBuildUpdate(private val activeBuild: String) : (ChannelSettings) -> Unit {
	override fun invoke(it: ChannelSettings) {
		it.resharper = ReSharperChannelSettings(
			it.resharper?.hive,
			BuildNumber(activeBuild)
		)
	}
}
