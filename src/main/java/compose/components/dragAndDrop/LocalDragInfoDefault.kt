/*
 * Supplies a factory that builds a new default DragInfo on each call.
 */
package compose.components.dragAndDrop

internal val LocalDragInfoDefault = { DragInfo() }
