package com.jetbrains.toolbox.datamodel.settings

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import kotlinx.serialization.json.JsonObject

class ReSharperSettingsModelSectionProvider : SettingsModelSectionProvider {

  override fun generateModelSettingsSection(
    item: LocalFeedItem,
    model: ToolSettingsModel,
    localEntries: List<ApplicationManagerModelLocalEntry>
  ) {
    model.resharper = item.feedItem.resharper?.let { JsonObject(emptyMap()) }
  }

  override suspend fun applyModelSettingsSection(
    item: LocalFeedItem,
    model: ToolSettingsModel,
  ) {
  }
}
