/*
 * Wraps an icon identifier string in a serializable inline value type.
 */
package com.jetbrains.toolbox.datamodel.project

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class IconId(val id: String)
