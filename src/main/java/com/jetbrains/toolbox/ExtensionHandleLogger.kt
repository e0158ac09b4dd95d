/*
 * Fills a FusFieldDescriptions.Extension builder with host "unknown" and successful = false; it
 * holds no state, so one shared object serves every call.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions

import kotlin.Unit

object ExtensionHandleLogger : (FusFieldDescriptions.Extension) -> Unit {
    override fun invoke(builder: FusFieldDescriptions.Extension) {
        builder.host = "unknown"
        builder.successful = false
    }
}
