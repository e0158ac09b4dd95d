/*
 * Shows a location validation error followed by a Configure link. Clicking the link builds a
 * NavigateOnClick from the statistics manager and navigator and invokes it.
 */
package compose.views.tools.installed.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.jetbrains.toolbox.manager.StatisticsManager

import compose.components.TaggedText
import compose.navigation.Navigator

import name.kropp.kotlinx.gettext.I18n

@Composable
fun ValidationErrorContent(
    i18n: I18n,
    locationError: String,
    statisticsManager: StatisticsManager,
    navigator: Navigator,
) {
    // The error is placed into the translated template through the validationError placeholder,
    // and the link tags mark the clickable part.
    TaggedText(
        text = i18n.tr(
            "{{validationError}}. [link]Configure…[/link]",
            "validationError" to locationError,
        ),
        modifier = Modifier.testTag("configureShellScriptsGenerationButton"),
        onLinkClick = { NavigateOnClick(statisticsManager, navigator)() }
    )
}
