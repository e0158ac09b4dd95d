package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Custom trust store of the network settings; nothing in the program reads its content.
 */
@Serializable
class KeystoreSettings
