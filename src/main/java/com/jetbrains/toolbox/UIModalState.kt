/*
 * Lists the modal situations the UI can be in, from the normal state to progress, license, feed
 * item and enterprise-join prompts. Each variant overrides toString to give a readable label,
 * built from its payload where it has one.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.logic.getPresentableFullNameAndVersion

sealed interface UIModalState {
  /**
   * Normal is the initial value of UIGlobalState.state.
   */
  object Normal : UIModalState {
    override fun toString(): String {
      return "Normal"
    }
  }

  /**
   * The program is starting and its window is to be opened.
   */
  object ApplicationStarting : UIModalState {
    override fun toString(): String {
      return "Application Starting"
    }
  }

  object SnapshotSharingConfigurationRequested : UIModalState {
    override fun toString(): String {
      return "Snapshot Sharing Configuration"
    }
  }

  class Progress(val message: String) : UIModalState {
    override fun toString(): String {
      return "Modal Action: $message"
    }
  }

  /**
   * Only the tool's name appears in the label.
   */
  class LicenseAgreement(val toolAndItem: ToolAndItem) : UIModalState {
    override fun toString(): String {
      return "License Agreement for ${toolAndItem.tool.name}"
    }
  }

  class FeedjetItem(val feedItem: RemoteFeedItem) : UIModalState {
    override fun toString(): String {
      return "Feedjet ${feedItem.getPresentableFullNameAndVersion()}"
    }
  }

  /**
   * The label reads the server URL from the config nested inside the suggestion.
   */
  class CandidateEnterpriseConfig(val config: ToolboxEnterpriseMachineConfigSuggestion) : UIModalState {
    override fun toString(): String {
      return "Enterprise Join: ${config.config.tbeServerUrl}"
    }
  }
}
