package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Installer arguments of a ReSharper entry; %HIVE% in them is replaced by the hive name.
 */
@Serializable
data class ReSharperData(
    @SerialName("first_install_args")
    val firstInstallArgs: List<String> = emptyList(),
    @SerialName("subsequent_install_args")
    val subsequentInstallArgs: List<String> = emptyList(),
    @SerialName("uninstall_args")
    val uninstallArgs: List<String> = emptyList(),
)
