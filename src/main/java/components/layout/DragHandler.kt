/*
 * A single-method listener; implementers get no position or event data with the call.
 */
package components.layout

/** Told when a drag gesture starts (the pointer went down). */
interface DragHandler {
    fun register()
}
