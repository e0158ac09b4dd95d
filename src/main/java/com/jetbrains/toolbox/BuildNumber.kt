package com.jetbrains.toolbox

import kotlin.jvm.JvmInline
import kotlin.math.min
import kotlinx.serialization.Serializable

/**
 * This class is a value type representing version strings, split into components on
 * separator characters such as `.`, `-`, `+`, `_` or whitespace, e.g. `"2.123.4.5"`.
 * */
@Serializable
@JvmInline
value class BuildNumber(val value: String) : Comparable<BuildNumber> {
    /**
     * Recomputed on every access, since a value class holds only the string; "1..2" yields an
     * empty component between the separators.
     */
    val components: List<String>
        get() = versionRegex.split(value)

    /**
     * Compares two versions component by component, using integer comparison where both
     * components are numeric.
     *
     * A numeric component is considered greater than a non-numeric one; two non-numeric
     * components are compared as strings. If all shared components are equal, the version
     * with more components is greater.
     *
     * @return
     *  * `0`, if this version and [other] represent the same version
     *  * `> 0`, if this version is greater than [other];
     *  * `< 0`, if [other] is greater than this version,
     * */
    override fun compareTo(other: BuildNumber): Int {
        val c = components
        val oc = other.components

        for (i in 0 until min(c.size, oc.size)) {
            val first = c[i]
            val second = oc[i]
            // Int.MIN_VALUE marks a non-numeric component, so a literal "-2147483648" can't be
            // told apart; overflowing digits like "99999999999" also count as non-numeric.
            val firstNum = try { first.toInt() } catch (e: NumberFormatException) { Int.MIN_VALUE }
            val secondNum = try { second.toInt() } catch (e: NumberFormatException) { Int.MIN_VALUE }
            val result = when {
                firstNum != Int.MIN_VALUE && secondNum != Int.MIN_VALUE -> firstNum.compareTo(secondNum)
                // A numeric component outranks a text one, so "1.2" is greater than "1.beta".
                firstNum != Int.MIN_VALUE -> 1
                secondNum != Int.MIN_VALUE -> -1
                else -> first.compareTo(second)
            }

            if(result != 0) return result
        }

        // With all shared components equal, "1.2.0" exceeds "1.2" by one, so trailing zeros still
        // count.
        return c.size - oc.size
    }

    /**
     * @return the major version for this [BuildNumber]
     */
    fun majorVersion(): String = value.split('.').first()

    override fun toString(): String {
        return value
    }

    companion object {
        /**
         * Plus and whitespace sit inside the class, so "1.0+build 5" splits into four components.
         */
        private val versionRegex = "[()._\\-;:/,\\s+~]".toRegex()

        val ZERO = BuildNumber("0")
    }
}
