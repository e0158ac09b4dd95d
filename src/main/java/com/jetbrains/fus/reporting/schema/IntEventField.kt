/*
 * Defines an integer event field, narrowing any Number input to Int before FieldValue.of wraps it.
 */
package com.jetbrains.fus.reporting.schema

data class IntEventField(override val name: String, override val description: String?) : PrimitiveEventField<Any?>() {
    override val validationRule: List<String> get() = listOf("{regexp#integer}")

    override fun getValue(o: Any?): FieldValue {
        // toInt truncates, so a Double 3.9 becomes 3.
        return getValue((o as Number).toInt())
    }

    fun getValue(value: Int): FieldValue {
        return FieldValue.of(value)
    }
}
