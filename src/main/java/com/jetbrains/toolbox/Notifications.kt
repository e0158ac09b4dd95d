/*
 * Declares what each platform must offer: suspending info and error messages, plus a
 * non-suspending updates-count setter.
 */
package com.jetbrains.toolbox

interface Notifications {
    suspend fun showInfoMessage(message: String)
    suspend fun showErrorMessage(message: String)
    fun setUpdatesCount(count: Long)
}
