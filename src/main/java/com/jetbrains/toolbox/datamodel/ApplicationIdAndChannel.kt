package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This class describes an application and the channel it is being displayed under.
 */
@Serializable
data class ApplicationIdAndChannel(
  @SerialName("application_id")
  val applicationId: ApplicationType,
  @SerialName("channel_id")
  val channelId: String,
) {
  /**
   * True only when both parts are empty; an entry with just one empty part is not empty.
   */
  fun isEmpty() = applicationId.toString().isEmpty() && channelId.isEmpty()

  /**
   * Joined by a single space, with no escaping.
   */
  override fun toString() = "$applicationId $channelId"

  companion object {
    val Empty = ApplicationIdAndChannel(ApplicationType(""), "")
  }
}
