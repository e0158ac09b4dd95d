package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ToolSettingsModel(
    @SerialName("intellij_platform") var intellij: IntelliJModel? = null,
    var resharper: JsonObject? = null,
    @SerialName("custom_names") var customNames: CustomNamesModel = CustomNamesModel(),
    @SerialName("shell_scripts") var shellScripts: ShellScriptsModel? = null,
)
