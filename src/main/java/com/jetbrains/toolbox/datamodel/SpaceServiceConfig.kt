package com.jetbrains.toolbox.datamodel

/**
 * The Space instance to connect, as the user entered it.
 */
data class SpaceServiceConfig(val instanceUrl: String) : ServiceConfig
