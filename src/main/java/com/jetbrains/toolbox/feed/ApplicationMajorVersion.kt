/*
 * Serializable major version whose ordering, equality and hash depend only on order_value, while
 * name appears only in toString.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ApplicationMajorVersion(val name: String, @SerialName("order_value") val order: Int) :
    Comparable<ApplicationMajorVersion> {

    override fun compareTo(other: ApplicationMajorVersion): Int = order - other.order

    /**
     * Names are ignored, so two versions with the same order are equal, which matches compareTo
     * returning zero for them.
     */
    override fun equals(other: Any?): Boolean {
        return other is ApplicationMajorVersion && order == other.order
    }

    override fun hashCode(): Int {
        return order.hashCode()
    }

    override fun toString(): String {
        return "MajorVersion: $name"
    }
}
