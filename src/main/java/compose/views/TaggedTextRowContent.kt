/*
 * Shows a column with one marked-up string rendered by TaggedText and, below it, a line naming the
 * last link clicked. Each link click writes its URL into remembered state, and that state decides
 * whether the report line is drawn.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import compose.components.TaggedText
import jewel.icons.Icon
import jewel.icons.icon.ContextHelp
import jewel.getUnit

@Composable
internal fun RowScope.TaggedTextRowContent() {
    // The text inside the icon tag, question-mark, is the same string used as the key in
    // inlineIcons below.
    val taggedString = "TAGGED TEXT: " +
        "Regular Text 1 [b]Bold Text[/b] " +
        "Regular Text 2 [pre]Preformatted Text[/pre] " +
        "Regular Text 3 [url]https://example.org|Link 1[/url] " +
        "Regular Text 4 [url]https://example.com|Link 2[/url] " +
        "Regular Text 5 [icon]question-mark[/icon] " +
        "Regular Text 6 [link]LInk Button 1[/link]"

    // An empty string means no link has been clicked yet.
    var clickedUrl by remember { mutableStateOf("") }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TaggedText(
            taggedString,
            onLinkClick = { url ->
                clickedUrl = url
            },
            inlineIcons = mapOf(
                "question-mark" to @Composable { modifier: Modifier ->
                    androidx.compose.material.Icon(Icon.ContextHelp, "Question Mark", modifier)
                    // Adds half a unit of space after the icon inside the same inline slot.
                    Spacer(Modifier.width(getUnit(0.5)))
                }
            )
        )

        // Skipped while the state is still empty, so the spacer and the report line appear only
        // after the first click.
        if (clickedUrl.isNotEmpty()) {
            Spacer(Modifier.height(getUnit(1)))
            Text("$clickedUrl was clicked")
        }
    }
}
