package compose.components.dragAndDrop

/**
 * Moves the element in the list from [fromIndex] to [toIndex] by shifting the range in-between.
 */
internal fun <T> MutableList<T>.move(fromIndex: Int, toIndex: Int): MutableList<T> {
    return when {
        toIndex > fromIndex -> {
            // Swaps adjacent pairs so the element bubbles forward one slot at a time. Example:
            // move(1, 3) on [a,b,c,d] gives [a,c,d,b]. Indices must be in range.
            for (i in fromIndex until toIndex) {
                val current = this[i]
                this[i] = this[i + 1]
                this[i + 1] = current
            }
            this
        }

        toIndex < fromIndex -> {
            // Walks backward, swapping each slot with its left neighbour, so move(3, 1) on
            // [a,b,c,d] gives [a,d,b,c].
            for (i in fromIndex downTo toIndex + 1) {
                val current = this[i]
                this[i] = this[i - 1]
                this[i - 1] = current
            }
            this
        }

        else -> this
    }
}
