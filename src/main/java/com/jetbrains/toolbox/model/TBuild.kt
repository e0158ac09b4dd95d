/*
 * Describes one downloadable build as a kotlinx.serialization record, supplying the download URL,
 * size, optional authenticator and checksums that DownloadableItem requires.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.Authenticator
import com.jetbrains.toolbox.feed.RemoteChecksum
import com.jetbrains.toolbox.feed.ToolPlatform
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.feed.logic.DownloadableItem
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.serializers.LocalDateTimeIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Private properties are still encoded, decoded and counted in data-class equality and copy.
 * Released and expires default to null, so input that lacks them still decodes, and when present
 * they use ISO 8601 local date-time text.
 */
@Serializable
data class TBuild(
  val id: BuildNumber,
  val whatsNew: WhatsNew?,
  private val platform: ToolPlatform,
  val type: ApplicationPackageType,
  val stripDirectories: Int,
  val command: String?,
  override val downloadUrl: String,
  override val downloadSize: Long,
  override val auth: Authenticator?,
  override val checksums: List<RemoteChecksum>,
  val arguments: List<String>,
  private val requirements: Map<String, Map<String, String>>,
  private val dotAppIsSubdir: Boolean,
  private val dotDesktopExtraEntries: Map<String, String>,
  @Serializable(with = LocalDateTimeIso8601Serializer::class)
  val released: LocalDateTime? = null,
  @Serializable(with = LocalDateTimeIso8601Serializer::class)
  val expires: LocalDateTime? = null
): DownloadableItem
