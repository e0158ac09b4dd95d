/*
 * The vendor of a feed tool, known only by its name.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
data class Vendor(val name: String)
