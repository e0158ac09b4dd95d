/*
 * Implements AppNativeApi with fixed behaviour: it asks to exit after initialization, and URL and
 * window-open requests do nothing.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.entry.AppNativeApi

class ToolboxAppNativeApi : AppNativeApi {
    override fun shouldExitAfterInit(): Boolean {
        return true
    }

    override fun handleMessageFromSecondInstance(args: Array<String>): String {
        // Messages from a second instance are ignored
        return ""
    }

    override fun handleUrl(url: String) {
    }

    override fun openWindow() {
    }

}
