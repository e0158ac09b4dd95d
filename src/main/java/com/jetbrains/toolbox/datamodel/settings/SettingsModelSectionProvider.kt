/*
 * Contract for one section of a tool's settings model: generate fills that section from a local
 * item, and the suspending apply writes the edited section back.
 */
package com.jetbrains.toolbox.datamodel.settings

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ToolSettingsModel

interface SettingsModelSectionProvider {

  fun generateModelSettingsSection(
    item: LocalFeedItem,
    model: ToolSettingsModel,
    localEntries: List<ApplicationManagerModelLocalEntry>
  )

  suspend fun applyModelSettingsSection(
    item: LocalFeedItem,
    model: ToolSettingsModel,
  )

}
