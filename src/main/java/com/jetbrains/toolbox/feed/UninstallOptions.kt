/*
 * Uninstall settings of a feed entry; feedback is null unless the feed gives it.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
data class UninstallOptions(val feedback: UninstallFeedback? = null)
