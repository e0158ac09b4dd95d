package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * Steps run after install ("post_install") or before uninstall ("before_uninstall").
 */
@Serializable
data class AdditionalInstallAction(val steps: List<AdditionalInstallStep> = emptyList())
