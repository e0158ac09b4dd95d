/*
 * A language a feed tool supports, known only by its name.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
data class SupportedLanguage(val name: String)
