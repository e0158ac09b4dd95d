/*
 * Inline wrapper for a feed tool id that still acts as a CharSequence.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * Id of a tool in the feed ("id" of an entry). Serialized as its plain string, and toString gives
 * the raw id, so it can stand in string keys and templates.
 */
@Serializable
@JvmInline
value class ApplicationType(val value: String) : CharSequence by value {
    val id: String get() = value

    /**
     * Uses Kotlin's locale-independent lowercase on the raw id.
     */
    fun lowercase(): String = value.lowercase()

    override fun toString(): String = value
}
