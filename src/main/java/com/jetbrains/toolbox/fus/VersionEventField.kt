/*
 * Declares a statistics event field whose value is a BuildNumber, reported as its raw value
 * string.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.FieldValue
import com.jetbrains.fus.reporting.schema.PrimitiveEventField
import com.jetbrains.toolbox.BuildNumber

class VersionEventField(override val name: String) : PrimitiveEventField<BuildNumber>() {
    override fun getValue(value: BuildNumber): FieldValue = FieldValue.of(value.value)

    override val description: String?
        get() = null

    /**
     * Values are checked against the schema's shared version regexp rule rather than an inline
     * pattern.
     */
    override val validationRule: List<String>
        get() = listOf("{regexp#version}")
}
