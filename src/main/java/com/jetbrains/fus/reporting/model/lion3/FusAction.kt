/*
 * Represents a recorded event action, either a counted occurrence or a state snapshot, with a data
 * map whose values are serialized by EventDataSerializer.
 */
package com.jetbrains.fus.reporting.model.lion3

import com.jetbrains.fus.reporting.model.exceptions.FusReportingValidationException
import kotlinx.serialization.Serializable

class FusAction
/**
 * Private, so instances come only from the state and count factories.
 */
private constructor(
  val id: String,
  val count: Int = 1,
  val data: Map<String, @Serializable(with = EventDataSerializer::class) Any> = emptyMap(),
  val state: Boolean = false,
) {
  companion object {
    @JvmStatic
    fun state(eventId: String, data: Map<String, @Serializable(with = EventDataSerializer::class) Any> = emptyMap()) =
      FusAction(eventId, data = data, state = true)

    @JvmStatic
    fun count(eventId: String, count: Int = 1, data: Map<String, @Serializable(with = EventDataSerializer::class) Any> = emptyMap()): FusAction {
      // A count of zero or below throws, while the default of 1 passes.
      if (count < 1) {
        throw FusReportingValidationException("Count should be empty or greater than zero")
      }
      return FusAction(eventId, count, data)
    }
  }

  // Two actions are equal only when they have the same runtime class and their id, count, data and
  // state all match.
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as FusAction

    if (id != other.id) return false
    if (count != other.count) return false
    if (data != other.data) return false
    if (state != other.state) return false

    return true
  }

  override fun hashCode(): Int {
    var result = id.hashCode()
    result = 31 * result + count
    result = 31 * result + data.hashCode()
    result = 31 * result + state.hashCode()
    return result
  }

  override fun toString(): String {
    return "FusAction(id='$id', count=$count, data=$data, state=$state)"
  }
}
