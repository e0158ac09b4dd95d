/*
 * Resolves per-OS directories for Toolbox data, config, cache, install targets and the running
 * application. Most values are computed eagerly when the object initializes, from system
 * properties, environment variables and Windows known-folder lookups through JNA. On an OS that is
 * none of Windows, macOS or Linux, that initialization throws. systemInstallPath and
 * AdditionalSystemInstallPaths are lazy, so their lookups run only on first access. findExecutable
 * and getXdgDataDirs search the filesystem at call time, while applicationDirs runs the XDG lookup
 * once during initialization.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.io.File
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath

/**
 * Platform specific locations used by the application.
 */
object StandardPaths : WellKnownPaths {

  /**
   * Most string fallbacks below append to this directory's canonical path, so symlinks in the home
   * path are resolved before use.
   */
  val home =
    File(System.getProperty("user.home"))

  val separator = File.separator
  val pathSeparator = File.pathSeparator

  private val AppData = if (OS.isWindows) {
    System.getenv("APPDATA") ?: home.canonicalPath + "/AppData/Roaming"
  } else if (OS.isMac) {
    home.canonicalPath + "/Library/Application Support"
  } else if (OS.isLinux) {
    System.getenv("XDG_DATA_HOME") ?: home.canonicalPath + "/.local/share"
  } else {
    throw IllegalStateException("unsupported OS")
  }

  /**
   * Toolbox subfolder under AppData, built with the div operator from the companion file.
   */
  private val AppDataLocationFile =
    File(AppData).div("JetBrains").div("Toolbox")

  private val AppDataLocation = AppDataLocationFile.absolutePath

  /**
   * Linux ignores XDG_DATA_HOME here, unlike AppData and localAppData, and always uses
   * home/.local/share/applications.
   */
  val applicationsLocationFile = if (OS.isLinux) {
    home.div(".local").div("share").div("applications")
  } else if (OS.isWindows) {
    File(AppData).div("Microsoft").div("Windows").div("Start Menu").div("Programs")
  } else if (OS.isMac) {
    File("/Applications")
  } else {
    throw IllegalStateException("unsupported OS")
  }

  val localAppData = if (OS.isWindows) {
    // The known-folder lookup comes first, and the string fallback is used only when it returns
    // null.
    Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_LocalAppData) ?: home.canonicalPath + "/AppData/Local"
  } else if (OS.isMac) {
    home.canonicalPath + "/Library/Application Support"
  } else if (OS.isLinux) {
    System.getenv("XDG_DATA_HOME") ?: home.canonicalPath + "/.local/share"
  } else {
    throw IllegalStateException("unsupported OS")
  }

  /**
   * Empty on every other OS, so appRoamingDataLocationFile there resolves relative to the working
   * directory.
   */
  private val RoamingAppData = if (OS.isWindows) {
    Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_RoamingAppData) ?: home.canonicalPath + "/AppData/Roaming"
  } else "" // non windows platforms use one location

  /**
   * On macOS and Linux this is the same location as AppDataLocationFile, since localAppData and
   * AppData use the same formula there.
   */
  val appLocalDataLocationFile = File(localAppData).div("JetBrains").div("Toolbox")
  val appRoamingDataLocationFile = File(RoamingAppData).div("JetBrains").div("Toolbox")
  val appLocalDataLocation: String = appLocalDataLocationFile.absolutePath

  /**
   * Evaluated eagerly: macOS installs into the per-user ~/Applications folder, and the other
   * systems use the apps folder under the local Toolbox data directory.
   */
  override val userInstallPath: Path = when {
    OS.isLinux || OS.isWindows -> localAppData.toPath().resolve("JetBrains").resolve("Toolbox").resolve("apps")
    OS.isMac -> {
      val appsPath: Path = System.getProperty("user.home").toPath().resolve("Applications")
      appsPath
    }

    else -> error("Unsupported OS")
  }

  /**
   * Lazy, so the Windows known-folder call happens only on first access, and any exception from it
   * falls back to the fixed Program Files path.
   */
  override val systemInstallPath: Path by lazy {
    if (OS.isLinux) {
      "/usr/local/bin/".toPath()
    } else if (OS.isWindows) {
      val pfxPath =
        try {
          Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_ProgramFiles) ?: "C:\\Program Files\\"
        } catch (ex: Exception) {
          "C:\\Program Files\\"
        }
      pfxPath.toPath()
    } else if (OS.isMac) {
      "/Applications".toPath()
    } else {
      error("Unsupported OS")
    }
  }

  /**
   * Windows only: a missing x86 folder returns null, and listOfNotNull turns that into an empty
   * list.
   */
  private val AdditionalSystemInstallPaths: List<Path> by lazy {
    if (OS.isLinux) {
      emptyList()
    } else if (OS.isWindows) {
      val programFilesX86 = Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_ProgramFilesX86)
      listOfNotNull(programFilesX86?.toPath())
    } else if (OS.isMac) {
      emptyList()
    } else {
      error("Unsupported OS")
    }
  }

  val configLocationFile = if (OS.isLinux) {
    //FIXME potentially dangerous to store config in the home dir
    File(System.getenv("XDG_CONFIG_HOME") ?: home.canonicalPath + "/.config")
  } else if (OS.isMac) {
    home.div("Library").div("Preferences")
  } else if (OS.isWindows) {
    // Windows keeps its config together with the local data directory.
    appLocalDataLocationFile
  } else {
    throw IllegalStateException("unsupported OS")
  }

  /**
   * Built as a File first and then converted to an okio Path.
   */
  val toolboxCacheDir: Path = (if (OS.isWindows || OS.isLinux) {
    appLocalDataLocationFile.div("cache")
  } else if (OS.isMac) {
    File("${home.canonicalPath}/Library/Caches/JetBrains/Toolbox")
  } else {
    throw IllegalStateException("unsupported OS")
  }).toOkioPath()

  private val RuntimeLocationFile = if (OS.isLinux) {
    File(System.getenv("XDG_RUNTIME_DIR") ?: "/run/user/" + System.getProperty("user.name"))
  } else if (OS.isMac) {
    home.div("Library").div("Application Support")
  } else if (OS.isWindows) {
    home
  } else {
    throw IllegalStateException("unsupported OS")
  }

  val desktopLocation = home.div("Desktop")

  /**
   * On macOS, two parentFile steps map a working directory of /x/T.app/Contents/MacOS to /x/T.app,
   * and applicationFile then goes back down into it.
   */
  val applicationDir: File = if (OS.isWindows) {
    OS.applicationExecutable.parentFile
  } else if (OS.isMac) {
    File(System.getProperty("user.dir")).parentFile.parentFile
  } else {
    File(System.getProperty("user.dir"))
  }

  val applicationFile = if (OS.isMac) {
    applicationDir.div("Contents").div("MacOS").div("jetbrains-toolbox")
  } else {
    applicationDir.div("jetbrains-toolbox")
  }

  /**
   * Only existing XDG applications directories are kept, and applicationsLocationFile is always
   * appended last, even if it does not exist.
   */
  val applicationDirs =
    getXdgDataDirs().map { File(it, "applications") }.filter { it.exists() } + applicationsLocationFile

  val tempDir = File(System.getProperty("java.io.tmpdir"))

  /**
   * Returns the path for reading configuration files that apply system wide.
   */
  private val SystemAppData: String = if (OS.isLinux) {
    "/usr/share/jetbrains-toolbox"
  } else if (OS.isMac) {
    "/Library/Application Support/JetBrains/Toolbox"
  } else if (OS.isWindows) {
    val programData = Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_ProgramData) ?: "C:/ProgramData"
    "$programData/JetBrains/Toolbox"
  } else {
    throw IllegalStateException("unsupported OS")
  }
  val systemAppDataFile = File(SystemAppData)

  /**
   * Finds an executable either at the given path or in one of the PATH directories.
   */
  fun findExecutable(executable: String): File? {
    // The direct check runs first, so an absolute path or a path relative to the working directory
    // bypasses the PATH search.
    val directFile = File(executable)
    if (directFile.exists()) return directFile

    val path = System.getenv("PATH") ?: return null
    // PATH entries are scanned in order and the first match is returned; an unset PATH gives null
    // unless the direct file exists.
    for (p in path.split(pathSeparator)) {
      val f = File(p, executable)
      if (OS.isWindows) {
        // in windows extensions can be .com, .exe, .bat, .cmd
        val pathExt = System.getenv("PATHEXT")
        // Each extension is tried before the bare name in the same directory, so a directory
        // holding both foo.exe and foo returns foo.exe.
        val exts = pathExt?.split(pathSeparator) ?: listOf(".com", ".exe", ".bat", ".cmd")
        for (e in exts) {
          val withExt = File(p, executable + e)
          if (withExt.exists()) return withExt
        }
      }

      // After the Windows loop f still holds the bare name.
      if (f.exists()) return f
    }
    return null
  }

  private fun getXdgDirs(
    env: String,
    vararg fallback: String,
  ): List<File> {
    val dirsEnv = System.getenv(env)
    // An unset or empty variable returns the fallbacks unchanged, without the existence filter
    // applied below.
    if (dirsEnv.isNullOrEmpty()) {
      return fallback.map { File(it) }
    }

    // Only non-empty absolute entries are kept, with duplicates removed in first-seen order and
    // missing directories dropped. For example, "/a::rel:/a" yields just /a if it exists. If every
    // entry is filtered out, the result is an empty list rather than the fallbacks.
    val dirs = dirsEnv.split(':')
      .filter { it.isNotEmpty() && it.startsWith('/') }
      .distinct()
      .map { File(it) }
      .filter { it.exists() }

    return dirs
  }

  fun getXdgDataDirs(): List<File> {
    // These defaults are the data directories named by the XDG base directory specification.
    return getXdgDirs(
      "XDG_DATA_DIRS",
      "/usr/local/share", "/usr/share"
    )
  }
}
