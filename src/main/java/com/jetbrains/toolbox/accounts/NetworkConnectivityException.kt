package com.jetbrains.toolbox.accounts

/**
 * The auth server could not be reached; a later attempt may succeed.
 */
class NetworkConnectivityException(message: String, cause: Throwable? = null) : Exception(message, cause)
