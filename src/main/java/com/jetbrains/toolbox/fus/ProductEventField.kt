/*
 * An event field that records an ApplicationType as its value string, checked against the
 * "{enum#product}" rule.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.FieldValue
import com.jetbrains.fus.reporting.schema.PrimitiveEventField
import com.jetbrains.toolbox.feed.ApplicationType

class ProductEventField(override val name: String) : PrimitiveEventField<ApplicationType>() {
    override val description: String? = null

    /**
     * The getter builds a new one-element list on every access.
     */
    override val validationRule: List<String>
        get() = listOf("{enum#product}")

    override fun getValue(value: ApplicationType): FieldValue = FieldValue.of(value.value)
}
