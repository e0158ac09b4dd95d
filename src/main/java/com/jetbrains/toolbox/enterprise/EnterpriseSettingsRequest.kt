/*
 * Describes this machine and its tools for an enterprise settings request, with os, osVersion,
 * arch and the Toolbox build defaulting to the running system. The extension copies those machine
 * fields into URL query parameters.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.OS
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl

@Serializable
class EnterpriseSettingsRequest(
    val os: String = OS.type,
    val osVersion: String = OS.fullKernelVersion,
    val arch: String = OS.cpuArch,
    @SerialName("toolboxVersion") val toolboxBuildNumber: BuildNumber = Build.buildNumber,
    private val tools: List<AppTypeAndBuild>,
)

/**
 * Adds this machine's part of an [EnterpriseSettingsRequest] (os, osVersion, arch, toolboxVersion)
 * as query parameters.
 */
fun HttpUrl.Builder.addEnterpriseSettingsRequest(): HttpUrl.Builder = EnterpriseSettingsRequest(tools = emptyList()).let {
    addQueryParameter("os", it.os)
        .addQueryParameter("osVersion", it.osVersion)
        .addQueryParameter("arch", it.arch)
        .addQueryParameter("toolboxVersion", it.toolboxBuildNumber.toString())
}
