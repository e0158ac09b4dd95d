/*
 * Lists the package formats a feed can name, each mapped to its serialized string by SerialName;
 * the constants carry no behaviour.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ApplicationPackageType {
    @SerialName("dmg")
    Dmg,

    @SerialName("run")
    Run,

    @SerialName("copy")
    Copy,

    @SerialName("zip")
    Zip,

    @SerialName("tar.gz")
    TarGz,

    @SerialName("nsis")
    Nsis,

    @SerialName("electron_builder_nsis")
    ElectronBuilderNsis,

    @SerialName("app_image")
    AppImage,

    /**
     * Unknown has no SerialName, so its serialized form is the constant name itself.
     */
    Unknown,
}
