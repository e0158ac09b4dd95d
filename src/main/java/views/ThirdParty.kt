/*
 * Shows a bundled HTML page inside a View.
 */
package views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import components.layout.View
import compose.jewel.SimpleHtmlView

/**
 * The third-party software list, from the third-party.html resource.
 */
@Composable
fun ThirdParty() {
    // Read once and kept by remember; a missing resource gives an empty page instead of an error.
    val text = remember {
        Thread.currentThread().contextClassLoader.getResourceAsStream("third-party.html")
            ?.use { String(it.readAllBytes()) }
            ?: ""
    }
    View {
        SimpleHtmlView(text)
    }
}
