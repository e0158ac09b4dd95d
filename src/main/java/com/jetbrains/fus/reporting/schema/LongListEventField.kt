/*
 * Defines a list-of-long event field that is validated by the integer rule and wraps lists through
 * FieldValue.ofLongList.
 */
package com.jetbrains.fus.reporting.schema

data class LongListEventField(override val name: String, override val description: String?) : ListEventField<Any?>() {
    override val validationRule: List<String> get() = listOf("{regexp#integer}")

    override fun getValue(o: Any?): FieldValue {
        // Generic types are erased, so the element types of the list are not checked here.
        @Suppress("UNCHECKED_CAST")
        return getValue(o as List<Long>)
    }

    fun getValue(value: List<Long>): FieldValue {
        return FieldValue.ofLongList(value)
    }
}
