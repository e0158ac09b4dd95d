package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.OS
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class EnterpriseSettingsRequest(
    val os: String = OS.type,
    val osVersion: String = OS.fullKernelVersion,
    val arch: String = OS.cpuArch,
    @SerialName("toolboxVersion") val toolboxBuildNumber: BuildNumber = Build.buildNumber,
    private val tools: List<AppTypeAndBuild>,
)
