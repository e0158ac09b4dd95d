/*
 * Describes one radio choice: its value, an optional description and colour, an enabled flag and
 * composable content. The builders draw the caption, defaulting to the label and empty when null,
 * and pass the colour on as the description colour.
 */
package jewel

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

data class RadioItem<T>(
    val value: T,
    val description: String?,
    val descriptionColor: Color?,
    val enabled: Boolean,
    val content: @Composable () -> Unit
)

/** An item labelled with plain text; the label's colour also tints the description. */
fun <T> RadioItem(
    label: String? = null,
    value: T,
    description: String? = null,
    color: Color? = null,
    enabled: Boolean = true,
    caption: String? = label,
    iconTint: Color? = color,
): RadioItem<T> = RadioItem(value, description, iconTint, enabled) { Text(caption.orEmpty()) }

/**
 * The warning colour goes in as the colour, so it becomes the description colour.
 */
fun <T> RadioItem(text: String, order: T, description: String?, warningColor: Color?): RadioItem<T> =
    RadioItem(label = text, value = order, description = description, color = warningColor)
