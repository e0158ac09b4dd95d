/*
 * Callable that fills an ExtensionProject record with host, protocol and action and marks the
 * attempt successful.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class ProtocolSuccess(private val host: String, private val protocol: String, private val action: String):
    (FusFieldDescriptions.ExtensionProject) -> Unit {
    override fun invoke(p: FusFieldDescriptions.ExtensionProject) {
        p.host = this.host
        p.protocol = this.protocol
        p.action = this.action
        p.successful = true
    }
}
