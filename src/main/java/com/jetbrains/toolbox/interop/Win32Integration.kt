/*
 * Wraps Windows APIs through JNA and pecoff4j for process launching, user environment lookup,
 * Start-menu shortcuts, the autorun and URL-protocol registry entries, process and window queries,
 * and icon extraction from executables. The autorun and protocol methods all go through the shared
 * registry helpers (readRegValue, writeRegValue, the delete and list methods). Those helpers catch
 * Win32Exception, log it, and turn it into null, an empty list or a no-op, so registry failures
 * never reach callers. Several public entry points return early with a neutral result when
 * OS.isWindows is false.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.interop.Win32Registry.Hive
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.Shell32Util
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.W32Errors
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.io.File
import java.nio.file.Files
import kotlin.text.Charsets
import com.kichik.pecoff4j.constant.ResourceType
import com.kichik.pecoff4j.io.PEParser
import com.kichik.pecoff4j.resources.GroupIconDirectory
import com.kichik.pecoff4j.util.ResourceHelper
import org.tinylog.kotlin.Logger

object Win32Integration {

  const val UNINSTALL_REGISTRY_PATH = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall"
  /**
   * Used as a subkey of HKCU by ensureAutoRunEntry and removeAutoRunEntry, so the entry applies
   * only to the current user.
   */
  const val AUTORUN_REGISTRY_PATH = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run"
  const val AUTORUN_REGISTRY_ENTRY_NAME = "JetBrains Toolbox"
  /**
   * Show command passed to ShellExecute, so the elevated process opens a normal window.
   */
  private val SW_SHOWNORMAL = 1

  /**
   * Relative to the Programs known folder; ensureShortcut creates its parent subfolder before
   * writing the link.
   */
  private val startMenuLnkFileName = "JetBrains Toolbox/JetBrains Toolbox.lnk"

  private fun String.containsCharsToBeQuoted(): Boolean =
    contains(' ') || contains('"') || contains('\n') || contains('\t')

  /**
   * Quotes one argument by the Windows command-line parsing rules. Backslashes are doubled only
   * before a quote or at the end, where the closing quote follows. For example, `C:\dir x\`
   * becomes `"C:\dir x\\"` and `say "hi"` becomes `"say \"hi\""`.
   */
  internal fun String.quoteArgument(): String = when {
    // An empty argument must become a pair of quotes, or it would vanish when joined with spaces.
    isEmpty() -> "\"\""
    !containsCharsToBeQuoted() -> this
    else -> StringBuilder()
      .run {
        append('"')
        var i = 0
        while (i < this@quoteArgument.length) {
          var backslashes = 0
          // Collects a run of backslashes, because how many are emitted depends on the character
          // that follows the run.
          while (i < this@quoteArgument.length && this@quoteArgument[i] == '\\') {
            backslashes++
            i++
          }
          when {
            // The run ends the string, so it is doubled and the closing quote appended below stays
            // a real delimiter.
            i == this@quoteArgument.length -> append("\\".repeat(backslashes * 2))
            this@quoteArgument[i] == '"' -> {
              // 2n+1 backslashes yield n literal backslashes plus an escaped quote.
              append("\\".repeat(backslashes * 2 + 1))
              append('"')
            }
            else -> {
              append("\\".repeat(backslashes))
              append(this@quoteArgument[i])
            }
          }
          // Skips the character just handled; after a trailing run this moves i past the end and
          // ends the loop.
          i++
        }
        append('"')
        toString()
      }
  }

  fun convertArgListToString(args: List<String>) = args.joinToString(" ") { it.quoteArgument() }

  /**
   * The "runas" verb makes the shell ask for elevation. The ShellExecute result is not checked, so
   * a failed launch or a declined prompt is not reported to the caller.
   */
  fun runProcessElevated(file: File, parameters: List<String>, workingDirectory: File) {
    Logger.info("Running elevated ${convertArgListToString((listOf(file.path) + parameters))} in $workingDirectory")

    Shell32.INSTANCE.ShellExecute(
      null,
      "runas",
      file.path,
      convertArgListToString(parameters),
      workingDirectory.path,
      SW_SHOWNORMAL
    )
  }

  /**
   * Counts 16-bit units up to the first zero unit, so the result is a length in UTF-16 chars, not
   * bytes.
   */
  private fun Pointer.wcslen(): Int {
    var len: Long = 0
    while (this.getShort(len * 2) != 0.toShort()) len++
    return len.toInt()
  }

  /**
   * Builds the current user's default environment from the process token. The block is passed
   * false for inheritance, so it does not copy this process's own variables.
   */
  private fun getEnvironmentBlock(): Map<String, String> {
    val openedProcessToken = WinNT.HANDLEByReference()

    if (!Advapi32.INSTANCE.OpenProcessToken(
        Kernel32.INSTANCE.GetCurrentProcess(),
        WinNT.TOKEN_QUERY or WinNT.STANDARD_RIGHTS_READ,
        openedProcessToken
      )
    ) {
      throw Win32Exception(Kernel32.INSTANCE.GetLastError())
    }

    val ptrRef = PointerByReference()
    val instance = Win32Userenv.INSTANCE

    if (!instance.CreateEnvironmentBlock(ptrRef, openedProcessToken.value, false)) {
      throw Win32Exception(Kernel32.INSTANCE.GetLastError())
    }

    val result = mutableMapOf<String, String>()

    try {
      var lenInChars = 0
      var current: Pointer = ptrRef.value

      // The block is a run of zero-terminated UTF-16 strings ending with an empty string. For
      // example, "A=1\0B=2\0\0" gives A and B, then stops at the second zero.
      while (current.getShort(0) != 0.toShort()) {
        lenInChars = current.wcslen()
        val bb = current.getByteArray(0, lenInChars * 2)
        val s = bb.toString(Charsets.UTF_16LE)

        if (!s.contains('=')) {
          Logger.error("CreateEnvironmentBlock returned a string without '=': $s")
        } else {
          // Splits at the first '=', so a value that itself contains '=' is kept whole.
          result[s.substringBefore('=')] = s.substringAfter('=')
        }

        // Steps past the string and its two-byte terminator; for "A=1" that is 3*2+2 = 8 bytes.
        current = current.share(((lenInChars * 2) + 2).toLong())
      }
    } finally {
      // The cleanup steps log their errors instead of throwing, so the parsed map is still
      // returned and a cleanup failure cannot hide an exception from the loop.
      try {
        Kernel32Util.closeHandleRef(openedProcessToken)
      } catch (e: Exception) {
        Logger.error(e, "Can't closeHandleRef, skipping")
      }

      try {
        if (!instance.DestroyEnvironmentBlock(ptrRef.value)) {
          throw Win32Exception(Kernel32.INSTANCE.GetLastError())
        }
      } catch (e: Exception) {
        Logger.error(e, "Can't destroy environment block, skipping")
      }
    }

    return result
  }

  val preserveSystemEnvironmentVars = listOf(
    "ALLUSERSPROFILE",
    "APPDATA",
    "CommonProgramFiles",
    "CommonProgramFiles(x86)",
    "CommonProgramW6432",
    "COMPUTERNAME",
    "HOMEDRIVE",
    "HOMEPATH",
    "LOCALAPPDATA",
    "LOGONSERVER",
    "ProgramData",
    "ProgramFiles",
    "ProgramFiles(x86)",
    "ProgramW6432",
    "PUBLIC",
    "SESSIONNAME",
    "SystemDrive",
    "SystemRoot",
    "USERNAME",
    "USERDNSDOMAIN",
    "USERDOMAIN",
    "USERDOMAIN_ROAMINGPROFILE",
    "USERPROFILE"
  )

  /**
   * Starts from the user's default block and overlays only the listed names with this process's
   * values. Names are matched against the list by exact, case-sensitive comparison.
   */
  fun getCurrentUserEnvironment(): Map<String, String> {
    val result = getEnvironmentBlock().toMutableMap()
    // add back some of the system environment variables
    for ((name, value) in System.getenv()) {
      if (!preserveSystemEnvironmentVars.contains(name)) {
        continue
      }

      result[name] = value
    }

    return result
  }

  private fun getShortcutsDirectory(): File {
    return File(Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_Programs))
  }

  fun ensureShortcut(lnkFileName: String, description: String, lnkTarget: String) {
    // Failures are only logged.
    try {
      val shortcutsDirectory = getShortcutsDirectory()
      (shortcutsDirectory / "JetBrains Toolbox").mkdirs()

      val file = File(lnkFileName)
      // An existing path given directly is used as is; otherwise the name is resolved under the
      // Programs folder.
      val lnkFile = if (file.exists()) file else shortcutsDirectory / lnkFileName
      val existingLnk = readShortcutTarget(lnkFile)

      // Rewrites the link only when the target or the description differs. A missing or unreadable
      // link reads as null, which forces creation.
      if (existingLnk?.target == lnkTarget && existingLnk.description == description) return

      NativeInteropWin32.INSTANCE.createLnkFile(WString(lnkFile.absolutePath), WString(lnkTarget), WString(description))
    } catch (t: Throwable) {
      Logger.error(t, "Failed to create shortcut to $lnkTarget")
    }
  }

  fun removeShortcut(lnkFileName: String) {
    val shortcutsDirectory = getShortcutsDirectory()
    // Only resolves the name under the Programs folder, unlike ensureShortcut, and exceptions from
    // deletion propagate.
    Files.deleteIfExists((shortcutsDirectory / lnkFileName).toPath())
  }

  data class LnkInfo(val target: String, val description: String)

  /**
   * Reads target and description of a .lnk (shortcut) file.
   * Returns null if the file is missing, has no target or can't be read.
   */
  fun readShortcutTarget(lnkFile: File): LnkInfo? {
    if (!lnkFile.exists()) return null
    return try {
      val lnk = NativeInteropWin32.INSTANCE.readLnkFile(WString(lnkFile.absolutePath))
      val target = lnk.target?.toString()?.takeIf { it.isNotEmpty() }
      val description = lnk.description?.toString() ?: "no description"
      // Both strings are converted to Kotlin strings before the native structure is freed.
      NativeInteropWin32.INSTANCE.freeLnkInfo(lnk)
      if (target != null) LnkInfo(target, description) else null
    } catch (t: Throwable) {
      Logger.error(t, "Failed to read shortcut to $lnkFile")
      null
    }
  }

  fun ensureStartMenuShortcut() {
    if (!OS.isWindows) return

    val applicationExecutable = OS.applicationExecutable
    // The build number makes the description change with each build, so ensureShortcut rewrites
    // the link after an update.
    val description = "Launches JetBrains IDEs and allows opening projects via links. (version ${Build.buildNumber})"

    ensureShortcut(startMenuLnkFileName, description, applicationExecutable.path)
  }

  fun removeStartMenuShortcut() {
    removeShortcut(startMenuLnkFileName)
  }

  fun ensureAutoRunEntry() {
    if (!OS.isWindows) return

    val applicationExecutable = OS.applicationExecutable
    // The path is quoted so that spaces in it do not split the command; --minimize is appended
    // after it.
    val entryValue = "\"${applicationExecutable.path}\" --minimize"
    val existingValue = readRegValue(Hive.HKCU, AUTORUN_REGISTRY_PATH, AUTORUN_REGISTRY_ENTRY_NAME)

    // A missing or unreadable value reads as null, which differs from entryValue and triggers a
    // write.
    if (existingValue != entryValue) writeRegValue(Hive.HKCU, AUTORUN_REGISTRY_PATH, AUTORUN_REGISTRY_ENTRY_NAME, entryValue)
  }

  fun removeAutoRunEntry() {
    if (!OS.isWindows) return

    val existingValue = readRegValue(Hive.HKCU, AUTORUN_REGISTRY_PATH, AUTORUN_REGISTRY_ENTRY_NAME)
    // Deletes only when a value is present, which avoids a logged warning for an absent entry.
    if (!existingValue.isNullOrEmpty()) deleteRegValue(Hive.HKCU, AUTORUN_REGISTRY_PATH, AUTORUN_REGISTRY_ENTRY_NAME)
  }

  private fun Hive.getHkey() = when (this) {
    Hive.HKLM -> WinReg.HKEY_LOCAL_MACHINE
    Hive.HKCU -> WinReg.HKEY_CURRENT_USER
  }

  fun readRegValue(hkey: Hive, subKey: String, valueName: String, wow6432: Boolean = false): String? {
    return try {
      val phkKey = WinReg.HKEYByReference()
      val rc = Advapi32.INSTANCE.RegOpenKeyEx(
        hkey.getHkey(),
        subKey,
        0,
        WinNT.KEY_READ or WinNT.KEY_QUERY_VALUE or if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY,
        phkKey
      )

      if (rc != W32Errors.ERROR_SUCCESS) {
        throw Win32Exception(rc)
      }

      try {
        // An empty subkey reads from the opened key itself. Non-string data is turned into text
        // with toString.
        Advapi32Util.registryGetValue(phkKey.value, "", valueName)?.toString()
      } finally {
        Advapi32Util.registryCloseKey(phkKey.value)
      }
    } catch (t: Win32Exception) {
      Logger.warn("Unable to read registry key ${hkey.name}\\$subKey valueName '$valueName': ${t.message}")
      null
    }
  }

  fun writeRegValue(hkey: Hive, subKey: String, valueName: String, value: String, wow6432: Boolean = false) {
    val branch = if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY

    try {
      // Creating the key first lets the value be set on a subkey path that does not exist yet.
      Advapi32Util.registryCreateKey(hkey.getHkey(), subKey, branch)
      Advapi32Util.registrySetStringValue(hkey.getHkey(), subKey, valueName, value, branch)
    } catch (t: Win32Exception) {
      Logger.warn("Unable to write registry key ${hkey.name}\\$subKey valueName '$valueName': ${t.message}")
    }
  }

  /**
   * Works depth-first: subkeys, then values, then the key itself, because Windows cannot delete a
   * key that still has subkeys. A listing failure yields an empty list, so recursion stops there.
   */
  fun deleteRegKeyRecursively(hKey: Hive, subKey: String) {
    listRegKeys(hKey, subKey).forEach {
      deleteRegKeyRecursively(hKey, "$subKey\\$it")
    }

    listRegValues(hKey, subKey).forEach {
      deleteRegValue(hKey, subKey, it)
    }

    deleteRegKey(hKey, subKey)
  }

  fun deleteRegKey(hkey: Hive, subKey: String) {
    try {
      Advapi32Util.registryDeleteKey(hkey.getHkey(), subKey)
    } catch (t: Win32Exception) {
      Logger.warn("Unable to delete registry key ${hkey.name}\\$subKey: ${t.message}")
    }
  }

  fun deleteRegValue(hkey: Hive, subKey: String, valueName: String) {
    try {
      Advapi32Util.registryDeleteValue(hkey.getHkey(), subKey, valueName)
    } catch (t: Win32Exception) {
      Logger.warn("Unable to delete registry key ${hkey.name}\\$subKey valueName '$valueName': ${t.message}")
    }
  }

  fun listRegKeys(hkey: Hive, subKey: String, wow6432: Boolean = false): List<String> {
    return try {
      Advapi32Util.registryGetKeys(hkey.getHkey(), subKey, if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY).toList()
    } catch (t: Win32Exception) {
      Logger.warn("Unable to list registry keys at ${hkey.name}\\$subKey: ${t.message}")
      emptyList()
    }
  }

  fun listRegValues(hkey: Hive, subKey: String, wow6432: Boolean = false): List<String> {
    return try {
      Advapi32Util.registryGetValues(hkey.getHkey(), subKey, if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY).keys.toList()
    } catch (t: Win32Exception) {
      Logger.warn("Unable to list registry values at ${hkey.name}\\$subKey: ${t.message}")
      emptyList()
    }
  }

  fun listPathsOfWindowsRunningProcesses(): List<String> {
    if (!OS.isWindows) return emptyList()

    // At most 1024 process IDs are read; EnumProcesses takes the buffer size in bytes, hence size
    // * 4.
    val maxProcesses = 1024
    val pProcessIds = IntArray(maxProcesses)
    val dummyList = IntArray(maxProcesses)

    if (Win32Psapi.INSTANCE == null) return emptyList()
    if (!Win32Psapi.INSTANCE.EnumProcesses(pProcessIds, pProcessIds.size * 4, dummyList)) return emptyList()

    val handles = pProcessIds.map {
      Kernel32.INSTANCE.OpenProcess(
        WinNT.PROCESS_QUERY_INFORMATION or WinNT.PROCESS_VM_READ,
        false,
        it
      )
    }

    // Processes that could not be opened give null handles and are dropped. Each opened handle is
    // closed right after its image name is queried.
    val filenames = handles.filterNotNull().map {
      val filename = CharArray(256)
      val size = IntByReference(filename.size)
      Kernel32.INSTANCE.QueryFullProcessImageName(it, 0, filename, size)
      Kernel32.INSTANCE.CloseHandle(it)
      // Stops at the first zero char, so a failed query on the zeroed buffer yields "" and is
      // filtered out below.
      Native.toString(filename)
    }

    // distinct merges several running instances of one executable into one path.
    return filenames.distinct().filter { it.isNotEmpty() }
  }

  fun processHasAtLeastOneVisibleWindow(pid: Long): Boolean {
    var hasWindow = false
    User32.INSTANCE.EnumWindows(
      { hWnd, lParam ->
        val hWndPid = IntByReference()
        User32.INSTANCE.GetWindowThreadProcessId(hWnd, hWndPid)
        if (pid.toInt() == hWndPid.value && User32.INSTANCE.IsWindowVisible(hWnd)) {
          hasWindow = true
          // Returning false from the callback stops EnumWindows at the first visible window owned
          // by pid.
          false
        } else {
          true
        }
      },
      null
    )

    return hasWindow
  }

  /**
   * Compares the first four bytes with the start of the PNG signature; data of four bytes or fewer
   * is never treated as PNG.
   */
  fun ByteArray.isPNG(): Boolean = size > 4 && get(0) == 0x89.toByte() && get(1).toInt() == 0x50
                                   && get(2).toInt() == 0x4e && get(3).toInt() == 0x47

  /**
   * Reads only the first group-icon resource and returns the largest matching image by byte count.
   * It returns null when there is no resource table, no group icon, or no entry of size 0 by 0.
   */
  fun extractIcon(executablePath: File): ByteArray? {
    val pe = PEParser.parse(executablePath)
    val rd = pe.imageData.resourceTable
    if (rd == null) {
      return null
    }
    val pngIcons = mutableListOf<ByteArray>()

    val groupIconEntry = ResourceHelper.findResources(rd, ResourceType.GROUP_ICON).firstOrNull()

    if (groupIconEntry == null) return null

    val groupIconDirectory = GroupIconDirectory.read(groupIconEntry.data)

    for (i in 0 until groupIconDirectory.count) {
      val gide = groupIconDirectory.getEntry(i)

      // A width and height of 0 in an icon directory entry mean 256 pixels, so only those largest
      // images are kept.
      if (gide.width != 0 || gide.height != 0) continue

      val icon = ResourceHelper.findResources(rd, ResourceType.ICON, gide.id)?.singleOrNull()
      if (icon != null) {
        if (icon.data.isPNG()) {
          pngIcons += icon.data
        } else {
          // Not a PNG: prepend an ICO header to the raw icon data
          val bs = byteArrayOf(
            0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 1, 0, 32, 0, 40, 32, 4, 0, 22, 0, 0, 0
          )

          // Non-PNG image data is stored with the fixed header placed in front.
          pngIcons += (bs + icon.data)
        }
      }
    }

    // Take the largest icon
    return pngIcons.maxByOrNull { it.size }
  }

  fun registerProtocolHandler(urlScheme: String, applicationPath: File): Boolean {
    // The empty value name writes the key's default value, and the empty "URL Protocol" value
    // marks the key as a URL scheme for the shell. For example, path C:\Program Files\app.exe
    // gives the command `"C:\Program Files\app.exe" "%1"`.
    writeRegValue(Hive.HKCU, "Software\\Classes\\${urlScheme}", "", "URL: $urlScheme Protocol", wow6432 = false)
    writeRegValue(Hive.HKCU, "Software\\Classes\\${urlScheme}", "URL Protocol", "", wow6432 = false)
    // The shell replaces `%1` with the URL that was opened, quoted so that it stays one argument.
    // The application path is quoted when it contains spaces.
    writeRegValue(Hive.HKCU, "Software\\Classes\\${urlScheme}\\shell\\open\\command", "", "${convertArgListToString(listOf(applicationPath.path))} \"%1\"", wow6432 = false)
    // Always true, since writeRegValue logs failures instead of throwing.
    return true
  }

  fun unregisterProtocolHandler(urlScheme: String): Boolean {
    // This removes the scheme key together with its subkeys and values. Any failure is only
    // logged.
    deleteRegKeyRecursively(Hive.HKCU, "Software\\Classes\\${urlScheme}")
    // Always true, for the same reason as registerProtocolHandler.
    return true
  }

  /**
   * Off Windows the connection is reported as unrestricted.
   */
  fun isUnrestrictedConnection(): Boolean = if (!OS.isWindows) true else NativeInteropWin32.INSTANCE.isUnrestrictedConnection()

  fun openExplorerAndSelect(filename: String) = if (!OS.isWindows) false else NativeInteropWin32.INSTANCE.openExplorerAndSelect(WString(filename))

  fun setFileAttributesNormal(file: File) {
    // FILE_ATTRIBUTE_NORMAL replaces all other attributes, such as read-only. A failure is only
    // logged, with the last Win32 error message.
    val result = Kernel32.INSTANCE.SetFileAttributes(file.canonicalPath, WinDef.DWORD(WinNT.FILE_ATTRIBUTE_NORMAL.toLong()))
    if (!result) {
      Logger.error("Failed to set attributes to NORMAL for $file: ${Kernel32Util.getLastErrorMessage()}")
    }
  }
}
