/*
 * Holds serialized uninstall feedback: a URL plus a text, a confirm text and a cancel text.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The confirm and cancel texts use snake_case keys, and only url is readable outside the class.
 */
@Serializable
data class UninstallFeedback(
        val url: String,
        private val text: String,
        @SerialName("confirm_text")
        private val confirmText: String,
        @SerialName("cancel_text")
        private val cancelText: String
)
