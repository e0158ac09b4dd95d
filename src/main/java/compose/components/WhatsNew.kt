/*
 * Renders a feed's What's New entry as HTML, followed by an optional link row.
 */
package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.feed.WhatsNew
import compose.jewel.SimpleHtmlView
import jewel.unit

@Composable
fun WhatsNew(whatsNew: WhatsNew) {
    // A null body falls back to an empty string, so the HTML view is always composed.
    SimpleHtmlView(whatsNew.fullHtml ?: "")

    // The link row is added only when the entry has a link, and it uses that link's text and URL.
    whatsNew.link?.let {
        Row(
            Modifier.padding(vertical = 1.unit),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Link(
                it.text,
                url = it.url
            )
        }
    }
}
