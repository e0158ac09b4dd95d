/*
 * Views a GLib error at a native address; its fields stay null until read() is called, as
 * GErrorByRef does.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.Structure.FieldOrder

@FieldOrder("domain", "code", "message")
class GError(p: Pointer) : Structure(p) {
    @JvmField var domain: Int? = null
    @JvmField var code: Int? = null
    @JvmField var message: String? = null
}
