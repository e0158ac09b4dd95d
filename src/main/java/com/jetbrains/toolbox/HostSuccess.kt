/*
 * Callable that fills an Extension record with the given host and marks it successful.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class HostSuccess(private val host: String) : (FusFieldDescriptions.Extension) -> Unit {
    override fun invoke(p: FusFieldDescriptions.Extension) {
        p.host = host
        p.successful = true
    }
}
