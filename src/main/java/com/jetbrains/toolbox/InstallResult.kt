package com.jetbrains.toolbox

/**
 * Stores the result of an installation.
 */
class InstallResult(val details: InstallOutcome,
                    val errorString: String = "",
                    val errorCause: Throwable? = null,
                    val patchDetails: PatchOutcome = PatchOutcome.NO_PATCHES)
