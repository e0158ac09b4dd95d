package jewel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Class representing a single dropdown item.
 *
 * @param value The value associated with the dropdown item.
 * @param content The composable content for the dropdown item.
 */
class DropdownItem<T>(value: T, enabled: Boolean = true, readOnly: Boolean = false, content: @Composable RowScope.(isSelected: Boolean) -> Unit) {
    /**
     * Indicates whether the item is clickable.
     */
    val clickable: Boolean
        get() = this !== Delimiter && !readOnly && enabled

    /**
     * The value associated with the dropdown item.
     */
    val value: T

    /**
     * The composable content for the dropdown item.
     */
    val content: @Composable RowScope.(isSelected: Boolean) -> Unit

    /**
     * Indicates whether the item is enabled.
     */
    val enabled: Boolean

    /**
     * Indicates whether the item is read-only.
     */
    val readOnly: Boolean

    /**
     * The constructor parameters share names with the properties, so the qualified assignments
     * copy each one.
     */
    init {
        this.value = value
        this.enabled = enabled
        this.readOnly = readOnly
        this.content = content
    }

    companion object {
        /**
         * A single shared instance marks a separator. Items are compared to it by identity, so an
         * equal-looking item is never treated as a delimiter.
         */
        private val Delimiter: DropdownItem<String> = DropdownItem("", "")
        val delimiter: DropdownItem<String>
            get() = Delimiter;
    }
}
