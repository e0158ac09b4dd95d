/*
 * Product code wrapper whose toString gives the raw code.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class IntelliJProductCode(val value: String) {
    override fun toString(): String = value
}
