/*
 * Describes one application entry of a remote JSON feed for kotlinx.serialization, mapping
 * snake_case keys to properties through SerialName. Only applicationType (read from key "id"),
 * name, version, build and package lack defaults, so decoding fails when any of them is missing,
 * while absent optional keys fall back to null, empty or false. The three timestamps go through
 * IsoLocalDateTimeSerializer, and the only behaviour is a display string that toString reuses.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because languages is private, callers can read it only through members declared here, and this
 * class declares none that exposes it.
 */
@Serializable
data class RemoteFeedItem(
    @SerialName("id")
    val applicationType: ApplicationType,

    val name: String,

    val supersedes: List<SupersededApplication> = emptyList(),

    val vendor: Vendor? = null,

    val description: String = "",

    @SerialName("order_value")
    val orderValue: Int = 0,

    @Serializable(with = IsoLocalDateTimeSerializer::class)
    val expires: LocalDateTime? = null,

    @Serializable(with = IsoLocalDateTimeSerializer::class)
    val released: LocalDateTime? = null,

    @Serializable(with = IsoLocalDateTimeSerializer::class)
    val launched: LocalDateTime? = null,

    @SerialName("icon_url")
    val icon: DataUrl? = null,

    @SerialName("home_url")
    val homeUrl: String = "",

    val version: String,

    @SerialName("major_version")
    val majorVersion: ApplicationMajorVersion? = null,

    val build: BuildNumber,

    val quality: ApplicationQuality? = null,

    @SerialName("whats_new")
    val whatsNew: WhatsNew? = null,

    @SerialName("supported_languages")
    private val languages: List<SupportedLanguage> = emptyList(),

    @SerialName("supported_file_extensions")
    val fileExtensions: Set<String>? = null,

    @SerialName("add_to_open_with")
    val addToOpenWith: Boolean? = null,

    @SerialName("args_for_open_with")
    val argsForOpenWith: List<String>? = null,

    val licensing: RemoteFeedItemLicensing? = null,

    @SerialName("license_agreement")
    val licenseAgreement: LicenseAgreement? = null,

    val `package`: ApplicationPackage,

    @SerialName("post_install")
    val afterInstall: AdditionalInstallAction? = null,

    @SerialName("before_uninstall")
    val beforeUninstall: AdditionalInstallAction? = null,

    val uninstall: UninstallOptions? = null,

    val activation: Activation? = null,

    @SerialName("startup_wm_class")
    val startupWmClass: String? = null,

    @SerialName("intellij_platform")
    val intelliJPlatform: IntelliJPlatformData? = null,

    val resharper: ReSharperData? = null,

    @SerialName("product_overview")
    val productOverview: ProductOverview? = null,

    // Marks of an open item that a handler builds from this item's JSON (ReSharper's settings item),
    // read when the open items are listed.
    @SerialName("is_private_open_item")
    val isPrivateOpenItem: Boolean = false,

    @SerialName("custom_open_item_name")
    val customOpenItemName: String = ""
) {
    // Rebuilt on each read from three required fields, so it is never null, e.g. name "Foo" and
    // version "1.2" with a build whose string form is "123.4" give "Foo 1.2 build 123.4".
    val presentableFullNameAndVersionAndBuild: String
        get() = "$name $version build $build"

    // Overrides the data class toString so that logs show a single identifying line instead of
    // every one of the roughly thirty-five properties.
    override fun toString(): String {
        return "RemoteFeedItem: $presentableFullNameAndVersionAndBuild"
    }
}
