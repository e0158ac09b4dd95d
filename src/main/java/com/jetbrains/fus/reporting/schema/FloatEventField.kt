/*
 * Defines a float event field whose untyped values are narrowed to Float and then wrapped by
 * FieldValue.of.
 */
package com.jetbrains.fus.reporting.schema

data class FloatEventField(override val name: String, override val description: String?) : PrimitiveEventField<Any?>() {
    override val validationRule: List<String> get() = listOf("{regexp#float}")
    override fun getValue(o: Any?): FieldValue {
        // Any Number is accepted here, while null or non-Number input throws at this cast.
        return getValue((o as Number).toFloat())
    }

    fun getValue(value: Float): FieldValue {
        return FieldValue.of(value)
    }
}
