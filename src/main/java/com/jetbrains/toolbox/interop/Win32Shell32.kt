/*
 * Binds SHChangeNotify from shell32 through JNA, loading the library once when the companion is
 * initialised.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary
import org.tinylog.kotlin.Logger

interface Win32Shell32 : StdCallLibrary {

    fun SHChangeNotify(wEventId: Int, uFlags: Int, dwItem1: Pointer, dwItem2: Pointer)

    companion object {

        // Event and flag codes for SHChangeNotify, passed as wEventId and uFlags.
        const val SHCNE_ASSOCCHANGED = 0x08000000
        const val SHCNF_IDLIST = 0x0000

        // Falls back to a logging stub when shell32 cannot be loaded
        val INSTANCE: Win32Shell32 = try {
            Native.load("shell32", Win32Shell32::class.java) as Win32Shell32
        } catch (t: Throwable) {
            // The stub captures the load failure and logs it on every call instead of notifying
            // the shell.
            object: Win32Shell32 {
                override fun SHChangeNotify(wEventId: Int, uFlags: Int, dwItem1: Pointer, dwItem2: Pointer) {
                    Logger.error("Dummy implementation is used because of ${t}")
                }
            }
        }
    }
}
