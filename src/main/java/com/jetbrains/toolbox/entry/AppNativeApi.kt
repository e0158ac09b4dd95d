/*
 * Operations the started application exposes to its entry point and single-instance listener.
 */
package com.jetbrains.toolbox.entry

interface AppNativeApi {
    fun handleMessageFromSecondInstance(args: Array<String>): String
    fun handleUrl(url: String)
    fun openWindow()
    fun shouldExitAfterInit(): Boolean
}
