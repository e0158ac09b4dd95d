/*
 * Installs the program on Linux by copying the running build into a bin directory through a
 * staging copy and a swap that can be rolled back, then starts it from there. It also writes the
 * desktop entry under the applications directory and, when asked, an autostart entry; both come
 * from one key-value map, and the autostart one adds a minimize flag. Opening files, URLs and
 * proxy settings runs desktop tools such as xdg-open, and failures end in errorResult or a log
 * line. Snapshot builds leave the desktop integration and autostart untouched.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption

/**
 * Linux desktop integration: the program's own desktop entry, XDG autostart, self-install into the bin
 * directory, and the file manager / proxy settings helpers.
 */
class OSIntegrationManagerLinux(commandLine: CommandLine, logFile: File) : OSIntegrationManagerImpl(commandLine, logFile) {

    private val binDir get() = StandardPaths.appLocalDataLocationFile / "bin"

    private val autostartFile get() = StandardPaths.configLocationFile / "autostart" / DESKTOP_FILE_NAME

    private val desktopFile get() = StandardPaths.applicationsLocationFile / DESKTOP_FILE_NAME

    /**
     * Copies the running build into the bin directory (staged in bin.new, the old one kept in bin.old until
     * the swap succeeds) and starts it from there.
     */
    override fun install(installTarget: String) {
        // An empty target means the default bin directory.
        val bin = if (installTarget.isNotEmpty()) File(installTarget) else binDir
        val isUpdated = try {
            installToBinDirectory(bin)
            true
        } catch (t: Throwable) {
            Logger.error(t, "Failed to install application: ${t.message}")
            false
        }
        // The product is started even when installing failed, with isUpdated false, and only then
        // is the error reported.
        runProduct(bin, isUpdated)
        if (!isUpdated) {
            errorResult("Failed to install")
        }
    }

    private fun installToBinDirectory(bin: File) {
        val source = StandardPaths.applicationDir
        // The program already runs from the target, so there is nothing to copy.
        if (source.canonicalFile == bin.canonicalFile) return
        Logger.info("Update: installing application from $source to $bin")
        val binNew = File("${bin.absolutePath}.new")
        val binOld = File("${bin.absolutePath}.old")
        // Leftovers from an earlier attempt are cleared so the copy starts from empty folders.
        binNew.deleteRecursively()
        binOld.deleteRecursively()
        // Files.copy with COPY_ATTRIBUTES keeps the executable bits of the launcher and the runtime.
        source.walkTopDown().forEach { file ->
            val target = binNew / file.relativeTo(source).path
            // NOFOLLOW_LINKS copies symbolic links as links; the top-down walk creates each
            // directory before its contents.
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS)
        }
        // main loads Skia and JNA from ../skiko and ../jna beside the bin directory.
        for (lib in listOf("skiko", "jna")) (source.parentFile / lib).copyRecursively(bin.parentFile / lib, overwrite = true)
        // The current bin is kept aside so it can be restored if the swap fails.
        if (bin.exists()) moveFile(bin, binOld)
        try {
            moveFile(binNew, bin)
        } catch (t: Throwable) {
            // Restores the previous build, then rethrows so install reports the failure.
            if (binOld.exists()) moveFile(binOld, bin)
            throw t
        }
        binOld.deleteRecursively()
    }

    override fun uninstall() {
        ensureAutorun(false)
        desktopFile.delete()
    }

    override fun ensureOSIntegration(runOnStartup: Boolean) {
        if (Build.isSNAPSHOT || commandLine.isDebug()) return
        // The entry and the notifications show the program's icon from this file.
        val icon = File(OSLinksLinux.getIconFilename())
        // The icon is written only when missing; without the bundled resource, no icon is written.
        if (!icon.exists()) javaClass.getResourceAsStream("/toolbox.svg")?.use { res -> icon.parentFile.mkdirs(); icon.writeBytes(res.readBytes()) }
        // Notifications and the launcher badge refer to this entry by name.
        OSLinksLinux.writeDesktopFile(desktopFile.absolutePath, desktopEntry())
        ensureAutorun(runOnStartup)
    }

    override fun ensureAutorun(toEnable: Boolean) {
        // Snapshot builds neither add nor remove the autostart entry.
        if (Build.isSNAPSHOT) return
        if (toEnable) {
            Logger.info("Registering autorun via $autostartFile")
            autostartFile.parentFile.mkdirs()
            // Adds the GNOME autostart key to the minimized entry.
            OSLinksLinux.writeDesktopFile(autostartFile.absolutePath, desktopEntry(minimized = true) + ("X-GNOME-Autostart-enabled" to "true"))
        } else if (autostartFile.exists()) {
            Logger.info("Removing autorun via $autostartFile")
            autostartFile.delete()
        }
    }

    /**
     * In the Exec line, %u lets the desktop pass one URL, such as a jetbrains: link claimed
     * through MimeType; the autostart form starts minimized instead.
     */
    private fun desktopEntry(minimized: Boolean = false) = mapOf(
        "Type" to "Application",
        "Version" to "1.0",
        "Name" to "JetBrains Toolbox",
        "Icon" to OSLinksLinux.getIconFilename(),
        "Exec" to "\"${StandardPaths.applicationFile.absolutePath}\"" + (if (minimized) " --minimize" else " %u"),
        "StartupWMClass" to "jetbrains-toolbox",
        "MimeType" to "x-scheme-handler/jetbrains;",
        "Terminal" to "false",
        "Categories" to "Development;",
    )

    /**
     * Shows the file's directory (or the directory itself) in the desktop's file manager.
     */
    override fun openFile(filename: String) {
        val file = File(filename)
        val dir = if (file.isDirectory) file else file.absoluteFile.parentFile
        if (!tryRunSystemExecutable("xdg-open", dir.absolutePath)) {
            errorResult("Cannot open $dir: xdg-open not found")
        }
    }

    override fun openUrl(url: String) {
        // Falls back to the inherited handling when xdg-open can't be run.
        if (tryRunSystemExecutable("xdg-open", url)) return
        super.openUrl(url)
    }

    override fun getFileManagerName(): String = "File Manager"

    override fun createActivationHandler(
        reportErrorOnTerminalShell: ChannelSettingsManagerBase,
        handler: SettingsManager
    ): OSLinks = OSLinksLinux(StandardPaths.applicationsLocationFile.absolutePath, reportErrorOnTerminalShell)

    override fun openSystemProxySettings() {
        // The match ignores case, so "KDE" or "kde" in the desktop name both pick the KDE tool.
        val opened = if (OS.xdgCurrentDesktop.contains("KDE", ignoreCase = true)) {
            tryRunSystemExecutable("systemsettings", "kcm_proxy")
        } else {
            tryRunSystemExecutable("gnome-control-center", "network")
        }
        // A missing tool is only logged, never shown as an error.
        if (!opened) Logger.warn("No system proxy settings tool found for desktop '${OS.xdgCurrentDesktop}'")
    }

    /**
     * The login shell's profile: for bash the first of .bash_profile / .bash_login that exists, else
     * .profile; for zsh .zprofile; .profile for any other shell.
     */
    override fun profileFiles(): List<File> {
        // An unset SHELL is treated as empty and gets .profile.
        val shell = System.getenv("SHELL").orEmpty()
        val home = StandardPaths.home
        return listOf(
            when {
                // With SHELL=/bin/bash and only ~/.bash_login present, that file is chosen; with
                // neither file present, .profile is returned even if it doesn't exist.
                shell.endsWith("bash") -> (home / ".bash_profile").ifExists() ?: (home / ".bash_login").ifExists() ?: (home / ".profile")
                shell.endsWith("zsh") -> home / ".zprofile"
                else -> home / ".profile"
            }
        )
    }

    private companion object {
        /**
         * The same name serves both the applications entry and the autostart entry.
         */
        const val DESKTOP_FILE_NAME = "jetbrains-toolbox.desktop"
    }
}
