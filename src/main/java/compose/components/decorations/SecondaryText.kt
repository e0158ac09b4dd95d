package compose.components.decorations

import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import unnamed.SECONDARY_TEXT_COLOR

/** Text in the secondary (dimmer) text colour. */
@Composable
fun SecondaryText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    textAlign: TextAlign? = null,
) = Text(text, modifier, SECONDARY_TEXT_COLOR.current, textAlign = textAlign, overflow = overflow, maxLines = maxLines, style = style)
