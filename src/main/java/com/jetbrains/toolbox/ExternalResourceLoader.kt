/*
 * Loads resource bytes by URL, with session start and end hooks.
 */
package com.jetbrains.toolbox

interface ExternalResourceLoader {
    fun startSession()

    fun endSession()

    suspend fun load(url: String): ByteArray?
}
