/*
 * Proxy kinds for ProxySettings, where SYSTEM is the default.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
enum class ProxyType { DISABLED, SYSTEM, AUTOMATIC, HTTP, SOCKS }
