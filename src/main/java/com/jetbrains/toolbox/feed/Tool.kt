/*
 * Models one tool's serializable record: descriptive metadata plus the lists of versions and
 * patches it offers.
 */
package com.jetbrains.toolbox.feed

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.serializers.LocalDateTimeIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * When decoding, properties with defaults may be missing, but applicationType, name, description,
 * homeUrl, toolVersions and patches must be present; launched uses ISO-8601 local date-time text
 * without a zone.
 */
@Serializable
data class Tool(
    val applicationType: ApplicationType,
    val name: String,
    val supersedes: List<SupersededApplication> = emptyList(),
    val vendor: Vendor? = null,
    val description: String,
    val orderValue: Int = 0,
    @Serializable(with = LocalDateTimeIso8601Serializer::class)
    val launched: LocalDateTime? = null,
    val homeUrl: String,
    val languages: List<SupportedLanguage> = emptyList(),
    val licenseAgreement: LicenseAgreement? = null,
    val productOverview: ProductOverview? = null,
    val intelliJPlatformData: IntelliJPlatformData? = null,

    /**
     * The available versions for the tool
     */
    val toolVersions: List<ToolVersion>,

    /**
     * The patches available for the current Tool.
     */
    val patches: List<Patch>
)
