package compose.components

/**
 * An Arrow can be drawn to the right or down
 *
 * @see ArrowShape
 */
internal enum class ArrowDirection { ToRight, ToBottom }
