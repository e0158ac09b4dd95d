/*
 * Holds one build read from the feed and builds a TBuild for a single platform from it. The
 * build-wide fields are joined with the first distribution whose platform matches.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.model.TBuild
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.serializers.LocalDateTimeIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * When decoding, number and distributions must be present. whatsNew, released and expires become
 * null if they are missing, and the two dates are read as ISO-8601 local date-times.
 */
@Serializable
data class Build(
  val number: BuildNumber,
  private val whatsNew: WhatsNew? = null,
  @Serializable(with = LocalDateTimeIso8601Serializer::class)
  private val released: LocalDateTime? = null,
  @Serializable(with = LocalDateTimeIso8601Serializer::class)
  private val expires: LocalDateTime? = null,
  private val distributions: List<Distribution>,
) {
  /** This build as the tool model holds it, with its distribution for [platform]; null when it has none. */
  fun toTBuild(platform: ToolPlatform): TBuild? = distributions.firstOrNull { it.platform == platform }?.let {
    // If several distributions share the platform, the ones after the first are ignored.
    TBuild(number, whatsNew, it.platform, it.type, it.stripDirectories, it.command, it.downloadUrl, it.downloadSize, it.auth,
      it.checksums, it.arguments, it.requirements, it.dotAppIsSubdir, it.dotDesktopExtraEntries, released, expires)
  }
}
