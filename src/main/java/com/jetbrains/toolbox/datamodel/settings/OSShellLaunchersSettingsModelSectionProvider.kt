/*
 * Fills the shell-script launcher section from the global settings and the shell scripts manager.
 * Applying is a no-op, so nothing from this section is written back here.
 */
package com.jetbrains.toolbox.datamodel.settings

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.OsShellScriptsManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ShellScriptsModel
import com.jetbrains.toolbox.datamodel.ToolSettingsModel

class OSShellLaunchersSettingsModelSectionProvider(
  private val selfSettings: SettingsManager,
  private val osShellScriptsManager: OsShellScriptsManager
) : SettingsModelSectionProvider {

  override fun generateModelSettingsSection(
    item: LocalFeedItem,
    model: ToolSettingsModel,
    localEntries: List<ApplicationManagerModelLocalEntry>
  ) {
    val defaultShellLinksFolder =
      osShellScriptsManager.getShellLinksFolderOrDefault(selfSettings.settings.value)
    // isEnabled requires both a Toolbox install and IntelliJ platform data. isCustom is true
    // whenever a location is set globally, while location always holds the resolved folder,
    // whether custom or default.
    model.shellScripts = ShellScriptsModel(
      isEnabled = item.isInstalledViaToolbox() && item.feedItem.intelliJPlatform != null,
      isCustom = selfSettings.settings.value.shellScripts.location != null,
      location = defaultShellLinksFolder,
      defaultName = osShellScriptsManager.resolveDefaultShellScriptName(item),
      name = osShellScriptsManager.resolveShellScriptName(item),
    )
  }

  override suspend fun applyModelSettingsSection(
    item: LocalFeedItem,
    model: ToolSettingsModel,
  ) {
  }
}
