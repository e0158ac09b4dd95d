package jewel

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Equality also compares the content lambda, so two items rarely compare equal.
 */
internal data class RadioItem<T>(
    val value: T,
    val description: String?,
    val descriptionColor: Color?,
    val enabled: Boolean,
    val content: @Composable () -> Unit
)
