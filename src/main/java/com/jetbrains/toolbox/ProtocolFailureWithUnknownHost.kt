/*
 * Callable that fills an ExtensionProject record with protocol and action and marks the attempt
 * unsuccessful.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class ProtocolFailureWithUnknownHost(private val protocol: String, private val action: String):
    (FusFieldDescriptions.ExtensionProject) -> Unit {
    override fun invoke(p: FusFieldDescriptions.ExtensionProject) {
        // No host is passed to this class, so the literal unknown is written.
        p.host = "unknown"
        p.protocol = this.protocol
        p.action = this.action
        p.successful = false
    }
}
