package com.jetbrains.toolbox.entry

import standin.launcher.SingleInstance
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    System.setProperty("skiko.library.path", "../skiko");
    // Update JNA path
    val osName = System.getProperty("os.name")
    val dir = if (osName.contains("mac", ignoreCase = true)) {
        "darwin"
    } else if (osName.contains("win", ignoreCase = true)) {
        "win32"
    } else {
        "linux"
    }
    val arch = System.getProperty("os.arch");
    // Any architecture other than aarch64 falls back to the x86-64 libraries.
    val jnaArch = if (arch == "aarch64") "aarch64" else "x86-64"

    val path = "../jna/com/sun/jna/${dir}-${jnaArch}"
    // Set before startToolbox so that JNA finds the bundled native libraries when it first loads.
    System.setProperty("jna.library.path", path)
    System.setProperty("jna.boot.library.path", path)
    // A program already running takes these arguments (as the launcher would hand them over).
    if (SingleInstance.forward(args)) return
    val api = ToolboxEntry.startToolbox(args) ?: exitProcess(1)
    // Startup-only runs (--install, --uninstall, --integrate-into-system) end once their work is done.
    if (api.shouldExitAfterInit()) exitProcess(0)
    SingleInstance.listen(api)
}
