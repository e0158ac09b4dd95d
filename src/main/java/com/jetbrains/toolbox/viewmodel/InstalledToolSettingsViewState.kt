/*
 * Immutable settings view state for an installed tool, including the update targets a user can
 * pick from.
 */
package com.jetbrains.toolbox.viewmodel

/**
 * The private channelId is not readable from outside, but it still takes part in equality.
 */
data class InstalledToolSettingsViewState(
    private val channelId: ChannelId,
    val installUpdatesAutomatically: Boolean,
    val updateToOptions: List<UpdateOption>,
    val selectedUpdateToOption: Int,
    val keepUsingVersionToggle: Boolean,
    val keepUsingVersionName: String
) {
    /**
     * One entry of updateToOptions.
     */
    data class UpdateOption(
        val order: Int,
        val text: String,
        val description: String,
        val warning: Boolean
    )
}
