package com.jetbrains.toolbox.datamodel

/**
 * Space organization URL to connect to.
 */
data class SpaceServiceConfig(val instanceUrl: String) : ServiceConfig
