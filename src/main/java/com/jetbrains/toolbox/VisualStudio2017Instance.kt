/*
 * Record of one installed instance's id, display name, version and install path.
 */
package com.jetbrains.toolbox

data class VisualStudio2017Instance(
    val instanceId: String,
    val displayName: String,
    val version: String,
    val installPath: String
)
