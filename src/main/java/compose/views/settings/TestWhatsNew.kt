/*
 * Lets a user paste clipboard text and renders it as HTML. Clicking the link button stores the
 * clipboard text in remembered state, and reading state.value below makes each paste redraw the
 * HTML view.
 */
package compose.views.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.demo.LocalOsIntegration
import components.layout.View

import compose.components.LinkButton
import compose.jewel.SimpleHtmlView

import jewel.unit

@Composable
fun TestWhatsNew() {
    // Starts empty, so the HTML view gets an empty string until the first paste; remember keeps
    // the text across recompositions.
    val state = remember { mutableStateOf("") }
    val osIntegrationManager = LocalOsIntegration.current

    View {
        LinkButton(
            onClick = {
                state.value = osIntegrationManager.getFromClipboard()
            },
            text = "Paste value from clipboard"
        )
        Spacer(modifier = Modifier.height(1.unit))
        SimpleHtmlView(htmlString = state.value)
    }
}
