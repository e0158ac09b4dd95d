/*
 * Renders a ProxyType as its constant name in lowercase letters.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.toolbox.datamodel.ProxyType

private object ProxyTypeNameFunction : (ProxyType) -> String {
    override fun invoke(it: ProxyType): String {
        return it.name.lowercase()
    }
}
