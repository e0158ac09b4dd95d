/*
 * Records whether an update check is running and, optionally, its reason.
 */
package com.jetbrains.toolbox

data class CheckingForUpdatesStatus(
    val running: Boolean,
    val reason: ModelUpdateReason? = null
)
