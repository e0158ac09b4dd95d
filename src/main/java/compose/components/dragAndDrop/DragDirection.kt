package compose.components.dragAndDrop

/**
 * Enum that specifies drag direction
 */
enum class DragDirection {
    /**
     * None means no drag is in progress or the pointer has not moved yet.
     */
    None,
    Up,
    Down
}
