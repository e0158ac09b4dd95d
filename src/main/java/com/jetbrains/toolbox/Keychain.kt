/*
 * Stores and fetches string values by key within a service, which defaults to "Toolbox".
 */
package com.jetbrains.toolbox

interface Keychain {
    val backend: String

    fun writeToKeychain(key: String, value: String, service: String = "Toolbox")
    fun fetchFromKeychain(key: String, service: String = "Toolbox"): String?
}
