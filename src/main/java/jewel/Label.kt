/*
 * Renders text in the body1 typography, coloured from the surrounding content colour; the String
 * overload wraps its text in an AnnotatedString and forwards to the fuller overload, the only one
 * taking inline content.
 */
package jewel

import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString

@Composable
fun Label(text: String, modifier: Modifier = Modifier, enabled: Boolean = true) {
    Label(AnnotatedString(text), modifier, enabled)
}

@Composable
fun Label(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    inlineContent: Map<String, InlineTextContent> = mapOf(),
) {
    // When disabled, the inherited colour is kept but its alpha is replaced with the disabled
    // alpha.
    val color =
        if (enabled) LocalContentColor.current
        else LocalContentColor.current.copy(alpha = ContentAlpha.disabled)

    Text(
        text = text,
        color = color,
        inlineContent = inlineContent,
        modifier = modifier,
        style = MaterialTheme.typography.body1,
    )
}
