package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Look of the app: language, theme, window mode (a normal window instead of the tray popup) and the
 * global shortcut that opens it (empty for none).
 */
@Serializable
data class UISettings(
    val language: UILanguage = UILanguage.EN,
    val theme: Theme = Theme.System,
    @SerialName("window_mode")
    val windowMode: Boolean = false,
    val hotkey: String = "",
)
