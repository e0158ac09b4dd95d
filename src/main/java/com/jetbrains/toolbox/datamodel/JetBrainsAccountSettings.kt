package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Id of the active JetBrains Account ("" when none is signed in).
 */
@Serializable
data class JetBrainsAccountSettings(val active: String = "")
