// Stand-in for the field schema of the maker's usage-statistics library
// (com.jetbrains.fus.reporting.schema: EventField, PrimitiveEventField, ListEventField, FieldValue,
// EventFields, FieldListDescription), which no registry serves. A field turns a value into a
// FieldValue and checks it against its validation rule: "{enum:a|b}" lists the allowed strings;
// named rules ("{enum#product}", "{regexp#version}") are resolved by the statistics server.
package com.jetbrains.fus.reporting.schema

import com.jetbrains.fus.reporting.model.exceptions.FusReportingValidationException
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

abstract class EventField<T> {
    abstract val name: String
    abstract val description: String?
    abstract val validationRule: List<String>
    abstract fun getValue(value: T): FieldValue
}

abstract class PrimitiveEventField<T> : EventField<T>()

abstract class ListEventField<T> : EventField<T>()

/** A validated event value: a String, Number, Boolean or JSON array. */
class FieldValue private constructor(val value: Any) {
    override fun equals(other: Any?) = other is FieldValue && other.value == value
    override fun hashCode() = value.hashCode()
    override fun toString() = value.toString()

    companion object {
        fun of(value: String) = FieldValue(value)
        fun of(value: Int) = FieldValue(value)
        fun of(value: Long) = FieldValue(value)
        fun of(value: Float) = FieldValue(value)
        fun of(value: Boolean) = FieldValue(value)
        fun ofLongList(value: List<Long>) = FieldValue(JsonArray(value.map { JsonPrimitive(it) }))
    }
}

private class StringEventField(override val name: String, override val validationRule: List<String>, private val allowed: List<String>?) :
    PrimitiveEventField<String>() {
    override val description: String? = null
    override fun getValue(value: String): FieldValue {
        if (allowed != null && value !in allowed) throw FusReportingValidationException("'$value' is not allowed in field $name: $allowed")
        return FieldValue.of(value)
    }
}

private class BooleanEventField(override val name: String) : PrimitiveEventField<Boolean>() {
    override val description: String? = null
    override val validationRule = listOf("{enum:true|false}")
    override fun getValue(value: Boolean) = FieldValue.of(value)
}

private class EnumEventField<E : Enum<E>>(override val name: String, private val type: Class<E>, private val mapper: (E) -> String) :
    PrimitiveEventField<E>() {
    override val description: String? = null
    override val validationRule = listOf("{enum:${type.enumConstants.joinToString("|") { mapper(it) }}}")
    override fun getValue(value: E): FieldValue {
        if (!type.isInstance(value)) throw FusReportingValidationException("'$value' is no ${type.simpleName} in field $name")
        return FieldValue.of(mapper(value))
    }
}

@Suppress("FunctionName")
object EventFields {
    fun String(name: String, allowedValues: List<String>): PrimitiveEventField<String> =
        StringEventField(name, listOf("{enum:${allowedValues.joinToString("|")}}"), allowedValues)

    fun StringValidatedByEnum(name: String, rule: String): PrimitiveEventField<String> = StringEventField(name, listOf("{enum#$rule}"), null)

    fun StringValidatedByRegexp(name: String, rule: String): PrimitiveEventField<String> = StringEventField(name, listOf("{regexp#$rule}"), null)

    fun Boolean(name: String): PrimitiveEventField<Boolean> = BooleanEventField(name)

    fun Int(name: String) = IntEventField(name, null)

    fun Float(name: String) = FloatEventField(name, null)

    /** Without a mapper, a constant is sent as its toString. */
    fun <E : Enum<E>> Enum(name: String, type: Class<E>, mapper: (E) -> String = { it.toString() }): PrimitiveEventField<E> =
        EnumEventField(name, type, mapper)
}

/**
 * The fields of one event, declared as `var x by field(EventFields...)` in declaration order
 * (a subclass's fields follow its parent's). Setting a property validates the value.
 */
open class FieldListDescription {
    private val fields = mutableListOf<EventField<*>>()
    private val values = LinkedHashMap<String, FieldValue>()

    /** The values set so far, by field name. */
    val data: Map<String, Any> get() = values.mapValues { it.value.value }

    protected fun <T> field(field: EventField<T>): ReadWriteProperty<FieldListDescription, T?> {
        fields += field
        return object : ReadWriteProperty<FieldListDescription, T?> {
            private var current: T? = null
            override fun getValue(thisRef: FieldListDescription, property: KProperty<*>) = current
            override fun setValue(thisRef: FieldListDescription, property: KProperty<*>, value: T?) {
                if (value == null) values.remove(field.name) else values[field.name] = field.getValue(value)
                current = value
            }
        }
    }

    /** Fills the fields in declaration order; a value of the wrong type fails validation. */
    fun fill(vararg positional: Any?) {
        if (positional.size > fields.size) throw FusReportingValidationException("${positional.size} values for ${fields.size} fields")
        positional.forEachIndexed { i, value ->
            @Suppress("UNCHECKED_CAST") val field = fields[i] as EventField<Any?>
            if (value == null) {
                values.remove(field.name)
            } else {
                values[field.name] = try {
                    field.getValue(value)
                } catch (e: ClassCastException) {
                    throw FusReportingValidationException("Wrong value type for field ${field.name}: $value")
                }
            }
        }
    }
}
