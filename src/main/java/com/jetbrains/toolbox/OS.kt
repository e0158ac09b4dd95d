/*
 * Gathers facts about the host OS through JNA calls, system properties and environment variables,
 * so other code can branch on platform, CPU architecture, charset and desktop session. Cheap
 * checks are plain vals set when the object is first used. Native lookups such as cpuArch,
 * isMacArm and systemCharset are lazy and run once. Object initialisation throws from kernelName
 * on any OS other than Linux, macOS or Windows.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.LibC
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.interop.Win32Kernel32
import com.jetbrains.toolbox.interop.Win32Nls
import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.W32APIOptions
import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.charset.Charset
import kotlin.text.Charsets

object OS {

    /**
     * Compared with the native machine that IsWow64Process2 reports, to detect an ARM64 Windows
     * host.
     */
    private val IMAGE_FILE_MACHINE_ARM64 = WinDef.USHORT(0xAA64L)


    /**
     * Reflects the JVM's own architecture, so an emulated x64 process is covered separately in
     * cpuArch.
     */
    private val isArm64: Boolean = Platform.isARM() && Platform.is64Bit()

    /**
     * Returns the OS name e.g. Linux.
     */
    val kernelName = when {

        Platform.isLinux() -> "Linux"
        Platform.isMac() -> "macOS"
        Platform.isWindows() -> "Windows"
        else -> error("Unsupported OS type")
    }

    val type = when {

        Platform.isLinux() -> "linux"
        Platform.isMac() -> "macOS"
        Platform.isWindows() -> "windows"
        else -> "unknown"
    }

    val PID: Long = ProcessHandle.current().pid()

    val isMac: Boolean = Platform.isMac()

    /**
     * Lazy because it reads cpuArch, which may call native code; it is true for native ARM and
     * translated processes alike.
     */
    val isMacArm: Boolean by lazy {
        Platform.isMac() && cpuArch == "arm64"
    }

    val isLinux: Boolean = Platform.isLinux()

    val isWindows: Boolean = Platform.isWindows()

    val lineSeparator = System.lineSeparator()

    val systemCharset: Charset by lazy {
        when {
            isWindows -> {
                val acp = Win32Nls.INSTANCE.GetACP()
                when (acp) {
                    65001 -> Charsets.UTF_8
                    else -> {
                        // Tries each naming pattern in order, e.g. ACP 1252 first as
                        // "windows-1252". Names the JVM rejects are swallowed by runCatching, and
                        // if none resolve, the JVM default charset is used.
                        listOf("windows-", "x-windows-", "x-mswin-", "IBM", "x-IBM").firstNotNullOfOrNull { prefix ->
                            runCatching {
                                Charset.forName("$prefix$acp").also {
                                    Logger.info("Using charset $it for ACP $acp")
                                }
                            }.getOrNull()
                        } ?: Charset.defaultCharset()
                    }
                }
            }

            else -> Charset.defaultCharset()
        }
    }

    /**
     * Determines OS version.
     *
     * It is parsed from the system property os.version.
     * @return a build number made from os.version system property or from the default value "Unknown OS Version"
     * if value is not initialized.
     */
    val kernelVersion: BuildNumber
        get() = BuildNumber(fullKernelVersion)

    /**
     * Determines OS version as a string.
     *
     * @return a string containing os.version system property or default value "Unknown OS Version"
     * if value is not initialized.
     */
    val fullKernelVersion: String
        get() = System.getProperty("os.version") ?: "Unknown OS Version"

    /**
     * Returns a string containing OS name and version, e.g. "Windows 10".
     */
    val nameAndVersion: String
        get() {
            val kernelNameVersion = "$kernelName $fullKernelVersion"
            // Non-Linux hosts and unknown distros get only the kernel name and version; otherwise
            // the distro name and version lead and the kernel part follows in parentheses.
            if (!isLinux || linuxOsReleaseInfo == UnknownLinuxDistro) return kernelNameVersion
            return "${linuxOsReleaseInfo.name} ${linuxOsReleaseInfo.version} (${kernelNameVersion})"
        }

    val cpuArch by lazy {
        // x64 unless the JVM is ARM64, a macOS process is translated, or a Windows process runs
        // under WOW on an ARM64 host. Short-circuiting means each native check runs only on its
        // own platform.
        if (((!isArm64 && !(isMac && NativeInteropMacOs.INSTANCE.processIsTranslated())) && !(isWindows && isWoWArm)))
            "x64"
        else
            "arm64"
    }

    /**
     * Detects if this process runs under WOW emulation on a native ARM64 Windows machine.
     */
    private val isWoWArm: Boolean
        get() {
            try {
                val processMachine = WinDef.USHORTByReference()
                val nativeMachine = WinDef.USHORTByReference()
                // The library is loaded on each access, not cached; any failure to bind or call
                // ends in the catch and reports false instead of breaking cpuArch.
                val kernel = Native.load("Kernel32", Win32Kernel32::class.java, W32APIOptions.UNICODE_OPTIONS)
                    ?: return false

                return kernel.IsWow64Process2(
                    Kernel32.INSTANCE.GetCurrentProcess(),
                    processMachine,
                    nativeMachine
                ) && nativeMachine.value == IMAGE_FILE_MACHINE_ARM64
            } catch (t: Throwable) {
                Logger.error("Failed to load Kernel32.IsWow64Process2 method: ${t.message}")
                return false
            }
        }

    /**
     * Returns GNU libc version.
     */
    fun getGlibcVersion(): BuildNumber = when {
        // A failing native call is logged and mapped to BuildNumber.ZERO, the same value non-Linux
        // hosts get.
        isLinux -> runCatching { BuildNumber(LibC.INSTANCE.gnu_get_libc_version()) }
            .onFailure { Logger.error(it, "Unable to get glibc version") }
            .getOrDefault(BuildNumber.ZERO)

        else -> BuildNumber.ZERO
    }

    val xdgCurrentDesktop = System.getenv("XDG_CURRENT_DESKTOP") ?: ""

    private val xdgSessionDesktop = System.getenv("XDG_SESSION_DESKTOP") ?: ""

    private val xdgSessionType = System.getenv("XDG_SESSION_TYPE") ?: ""

    val isLinuxWayland = xdgSessionType.contains("wayland")

    val applicationExecutable: File get() = if (isWindows) {
        val pid = Kernel32.INSTANCE.GetCurrentProcessId()
        // The handle serves only the image-name query and is closed right after. The result
        // reference starts at the buffer size and receives the count of characters written, which
        // bounds the String.
        val processHandle = Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION, false, pid)
        val buffer = CharArray(WinDef.MAX_PATH)
        val result = IntByReference(buffer.size)

        Kernel32.INSTANCE.QueryFullProcessImageName(processHandle, 0, buffer, result)
        Kernel32.INSTANCE.CloseHandle(processHandle)

        File(String(buffer, 0, result.value))
    } else
        StandardPaths.applicationFile
}
