/*
 * Binds the environment-block functions from userenv through JNA with Unicode options.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

@Suppress("FunctionName")
interface Win32Userenv : StdCallLibrary {
    /**
     * Blocks created here must be released with DestroyEnvironmentBlock, passing the pointer
     * stored in environment.
     */
    fun CreateEnvironmentBlock(environment: PointerByReference, token: WinNT.HANDLE, inherit: Boolean): Boolean
    fun DestroyEnvironmentBlock(environment: Pointer): Boolean

    companion object {
        /**
         * No fallback here: a load failure escapes when INSTANCE is first used.
         */
        val INSTANCE: Win32Userenv = Native.load("userenv", Win32Userenv::class.java, W32APIOptions.UNICODE_OPTIONS) as Win32Userenv
    }
}
