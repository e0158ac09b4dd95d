/*
 * Binds the C library through JNA to ask for the glibc version string.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Native

internal interface LibC : Library {
    fun gnu_get_libc_version(): String
    companion object {
        val INSTANCE: LibC = Native.load("c", LibC::class.java)
    }
}
