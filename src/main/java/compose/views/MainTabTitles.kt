/*
 * Holds title renderers for main-screen tabs as composable lambdas that take the host's TextStyle.
 * Cellar renders fixed text, while Services renders the Tab.Services title with ServicesCallout
 * after it.
 */
package compose.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import com.jetbrains.toolbox.Tab
import compose.components.ServicesCallout
import navigation.title

object MainTabTitles {
    /**
     * Each entry takes the TextStyle from its caller, so the label follows whatever style the host
     * applies.
     */
    internal val cellar: @Composable (TextStyle) -> Unit = { style ->
        Text(
            text = "Cellar",
            style = style
        )
    }
    /**
     * The callout is placed after the title text, so it always follows the tab title.
     */
    internal val services: @Composable (TextStyle) -> Unit = { style ->
        Text(
            text = Tab.Services.title,
            style = style
        )
        ServicesCallout()
    }
}
