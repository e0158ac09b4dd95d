/*
 * Defines a long event field that shares the integer validation rule and narrows any Number input
 * to Long.
 */
package com.jetbrains.fus.reporting.schema

data class LongEventField(override val name: String, override val description: String?) : PrimitiveEventField<Any?>() {
    override val validationRule: List<String> get() = listOf("{regexp#integer}")

    override fun getValue(o: Any?): FieldValue {
        return getValue((o as Number).toLong())
    }

    fun getValue(value: Long): FieldValue {
        return FieldValue.of(value)
    }
}
