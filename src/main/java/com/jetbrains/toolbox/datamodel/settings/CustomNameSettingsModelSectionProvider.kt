/*
 * Settings section that only reads: it fills the model's custom names from the local entries and
 * writes nothing back.
 */
package com.jetbrains.toolbox.datamodel.settings

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.CustomNamesModel
import com.jetbrains.toolbox.datamodel.ToolSettingsModel

/**
 * Lists the custom names the other installed tools already use, so a rename can avoid them.
 * Names are stored in the channel settings, so nothing is applied back here.
 */
class CustomNameSettingsModelSectionProvider : SettingsModelSectionProvider {

  override fun generateModelSettingsSection(
    item: LocalFeedItem,
    model: ToolSettingsModel,
    localEntries: List<ApplicationManagerModelLocalEntry>
  ) {
    // Skips entries on the item's own channel so its current name doesn't block itself, and drops
    // null or empty names. For example, names "A", "" and null on other channels give just "A";
    // duplicates are kept.
    model.customNames = CustomNamesModel(
      localEntries.filter { it.getChannel() != item.channel }.mapNotNull { it.getCustomName()?.ifEmpty { null } }
    )
  }

  /**
   * Does nothing, so saving this section changes no setting.
   */
  override suspend fun applyModelSettingsSection(
    item: LocalFeedItem,
    model: ToolSettingsModel,
  ) {
  }
}
