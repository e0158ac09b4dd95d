/*
 * Wraps a RemoteFeedItem in an immutable data class for the application manager, copying its
 * fields as they are except for the major version and quality, which go through orMax and
 * orDefault. Instances are built through fromFeedItem. The derived properties nameAndVersion and
 * supportedLanguages read only the copied fields. supportedLanguages parses the product overview
 * HTML for a localized heading once, on first access, and caches the result.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.DataUrl
import com.jetbrains.toolbox.feed.IntelliJPlatformData
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.feed.ProductOverview
import com.jetbrains.toolbox.feed.ReSharperData
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemoteFeedItemLicensing
import com.jetbrains.toolbox.feed.Vendor
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.feed.logic.orDefault
import com.jetbrains.toolbox.feed.logic.orMax

import kotlinx.datetime.LocalDateTime

data class ApplicationManagerModelRemoteFeedItem(
    val applicationType: ApplicationType,
    val name: String,
    val vendor: Vendor?,
    val description: String,
    val expires: LocalDateTime?,
    val released: LocalDateTime?,
    val launched: LocalDateTime?,
    val icon: DataUrl?,
    val homeUrl: String,
    val version: String,
    val majorVersion: ApplicationMajorVersion,
    val build: BuildNumber,
    private val quality: ApplicationQuality,
    val whatsNew: WhatsNew?,
    private val licensing: RemoteFeedItemLicensing?,
    private val licenseAgreement: LicenseAgreement?,
    val intelliJPlatform: IntelliJPlatformData?,
    private val resharper: ReSharperData?,
    val productOverview: ProductOverview?,
) {
    companion object {
        /**
         * Candidate headings are tried in list order and the first one found in the description
         * wins, so order only matters if a description holds more than one.
         */
        private fun supportedLanguagesPrefixes() = listOf(
            "<b>Unterstützte Sprachen und Technologien</b>",
            "<b>Lenguajes y tecnologías compatibles</b>",
            "<b>Langages et technologies pris en charge</b>",
            "<b>サポート対象の言語とテクノロジー</b>",
            "<b>지원되는 언어 및 기술</b>",
            "<b>Поддерживаемые языки и технологии</b>",
            "<b>支持的语言和技术</b>",
            "<b>Linguagens e tecnologias suportadas</b>",
            "<b>Supported languages and technologies</b>",
        )

        /**
         * Arguments are positional, so their order must match the constructor's parameter order
         * exactly.
         */
        fun fromFeedItem(item: RemoteFeedItem) = ApplicationManagerModelRemoteFeedItem(
            item.applicationType,
            item.name,
            item.vendor,
            item.description,
            item.expires,
            item.released,
            item.launched,
            item.icon,
            item.homeUrl,
            item.version,
            item.majorVersion.orMax(),
            item.build,
            item.quality.orDefault(),
            item.whatsNew,
            item.licensing,
            item.licenseAgreement,
            item.intelliJPlatform,
            item.resharper,
            item.productOverview
        )
    }

    /**
     * For example, name "Foo" and version "1.2" give "Foo 1.2".
     */
    val nameAndVersion get() = "$name $version"

    // Extracts the supported languages section that follows a localized heading in the overview HTML
    val supportedLanguages by lazy {
        // Yields null when there is no overview or it has no HTML description.
        val htmlDescription = productOverview?.htmlDescription ?: return@lazy null
        // Yields null when no known heading appears, even if a list is present.
        val prefix = supportedLanguagesPrefixes().firstOrNull { htmlDescription.contains(it) } ?: return@lazy null

        // Only the text after the first occurrence of the heading is inspected.
        htmlDescription.substringAfter(prefix).let {
            // Any other text right after the heading, including leading whitespace, gives null.
            when {
                // Returns everything after the first "<br>", which includes the rest of the HTML
                // to its end.
                it.startsWith("<br>") -> it.substringAfter("<br>")
                // For "<ul><li>A</li><li>B</li></ul>", this cuts to "A</li><li>B" and splits it
                // into A and B, giving "A, B". Items split only where "</li><li>" is adjacent.
                it.startsWith("<ul>") -> it.substringAfter("<li>")
                    .substringBeforeLast("</li>")
                    .split("</li><li>")
                    .joinToString()

                else -> null
            }
        }
    }
}
