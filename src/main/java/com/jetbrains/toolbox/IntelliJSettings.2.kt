/*
 * Works out where an installed IDE's settings live: the `.vmoptions` and `.plugins` files beside
 * its application directory, a shared data folder derived from its config and system paths, and
 * its plugins directory. `editVmOptions` reads the file, applies the editor lambda to it, then
 * saves it back to the same path. `resolvePluginsPath` checks the channel VM options first and
 * falls back to the platform default.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.logic.getDefaultPluginsDirectory

import java.io.File

val env_idea_vmoptions_file = "IDEA" + (if (OS.isWindows) "64" else "") + "_VM_OPTIONS"

fun editVmOptions(path: File, editor: VmOptionsEditor.() -> Unit) {
  val vmoptions = VmOptionsEditor.readVmOptions(path)
  vmoptions.editor()
  vmoptions.save(path)
}

/**
 * Returns the canonical common parent of the config and system directories when they are laid out as
 * `<prefix>config` and `<prefix>system`, otherwise an empty string.
 */
fun getCommonDataFolder(configPath: String?, systemPath: String?): String {
  // Doubled backslashes are replaced before single ones, so an escaped Windows separator becomes
  // one slash, not two.
  fun String.normalizeVmOptionsPath() = trim().replace("\\\\", "/").replace("\\", "/")

  if (configPath.isNullOrBlank() || systemPath.isNullOrBlank()) return ""
  val normalizedConfigPath = configPath.normalizeVmOptionsPath()
  val normalizedSystemPath = systemPath.normalizeVmOptionsPath()
  val prefix = normalizedConfigPath.commonPrefixWith(normalizedSystemPath)
  // For example, "/u/.x/config" and "/u/.x/system" share the prefix "/u/.x/", both checks pass,
  // and the result is the canonical path of "/u/.x".
  if (normalizedConfigPath == prefix + "config" && normalizedSystemPath == prefix + "system") {
    return File(prefix.trimEnd('/')).canonicalPath
  }
  return ""
}

/**
 * For an application directory "/apps/ch-0", this gives "/apps/ch-0.vmoptions" in the same parent
 * directory.
 */
fun getChannelVmOptionsPath(item: LiteLocalFeedItem): File =
  item.applicationDir.run { parentFile / "$name.vmoptions" }

val LiteLocalFeedItem.vmOptionsPath: File
  get() = getChannelVmOptionsPath(this)

val LiteLocalFeedItem.pluginsPath: File
  get() = applicationDir.run { parentFile / "$name.plugins" }

val LiteLocalFeedItem.configPath: File?
  get() = IntelliJSettings.resolveIntellijConfigDirectory(this)

fun LocalFeedItem.resolvePluginsPath(): File {
  val intellij = checkNotNull(feedItem.intelliJPlatform) { "This is not an IntelliJ based IDE: $this" }
  // A blank `idea.plugins.path` counts as unset, so the default directory is used.
  val pluginDirFile = IntelliJSettings.getChannelVmOptions(this).getSystemProperty("idea.plugins.path")
    ?.takeIf { it.isNotBlank() }
    ?.let { File(it) }
    ?: intellij.getDefaultPluginsDirectory()
  check(pluginDirFile.path.isNotBlank()) { "Failed to resolve plugins directory for $this" }
  return pluginDirFile
}

fun File.moveFile(to: File) = moveFile(this, to)
