/*
 * Draws a text field's placeholder on one unwrapped line in the given style and colour, inside an
 * AnimatedVisibility content scope.
 */
package jewel

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

@OptIn(ExperimentalAnimationApi::class)
@Composable
internal fun AnimatedVisibilityScope.InputPlaceholderText(
    placeholder: String,
    textStyle: TextStyle,
    placeholderColor: State<Color>
) {
    // Reading the colour state here recomposes the text when the colour changes.
    Text(
        text = placeholder,
        color = placeholderColor.value,
        softWrap = false,
        style = textStyle
    )
}
