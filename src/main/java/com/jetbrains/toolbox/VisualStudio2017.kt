/*
 * Collects installed Visual Studio 2017+ instances through a native Win32 callback, adding one
 * record per callback with the display name trimmed. Any Throwable is logged and turns into an
 * empty list, discarding instances already gathered.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import org.tinylog.kotlin.Logger

/**
 * Enumerates installed Visual Studio 2017+ instances
 */
object VisualStudio2017 {
    fun enumerateInstances(): List<VisualStudio2017Instance> =
        try {
            val result = mutableListOf<VisualStudio2017Instance>()

            NativeInteropWin32.INSTANCE.enumerateVisualStudio2017PlusInstances { installPath, version, displayName, instanceId ->
                result.add(
                    VisualStudio2017Instance(
                        instanceId.toString(),
                        displayName.toString().trim(),
                        version.toString(),
                        installPath.toString()
                    )
                )
            }

            // Returned after the native call returns, so it holds only callbacks made before then.
            result
        } catch (t: Throwable) {
            Logger.warn(t, "Unable to enumerate Visual Studio 2017 instances")
            emptyList()
        }
}
