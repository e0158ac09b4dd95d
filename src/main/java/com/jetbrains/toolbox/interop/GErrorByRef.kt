/*
 * Gives native calls a pointer-sized out slot, zeroed at creation, and turns a non-null stored
 * pointer into a fully read GError.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.ByReference

class GErrorByRef : ByReference(Native.POINTER_SIZE) {
    init {
        pointer.setPointer(0, Pointer.NULL)
    }

    fun getValue(): GError? {
        val ptr = pointer.getPointer(0) ?: return null
        if (ptr == Pointer.NULL) return null
        val err = GError(ptr)
        err.read()
        return err
    }
}
