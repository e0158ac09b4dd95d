/*
 * Property delegate that builds one digest for the algorithm and returns a fresh clone of it on
 * every read.
 */
package com.jetbrains.toolbox.util

import java.security.MessageDigest
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Hands out a fresh clone of one prototype digest on every read, so each caller gets its own instance.
 */
class CloningMessageDigest(algorithm: String) : ReadOnlyProperty<Any?, MessageDigest> {
    /**
     * getInstance throws for an unknown algorithm, so a bad name fails at construction rather than
     * on read.
     */
    private val prototype = MessageDigest.getInstance(algorithm)

    override fun getValue(thisRef: Any?, property: KProperty<*>): MessageDigest = prototype.clone() as MessageDigest
}
