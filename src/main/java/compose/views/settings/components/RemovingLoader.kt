/*
 * Shows the shared Loader with a translated "Removing…" caption. As an AnimatedVisibilityScope
 * extension, it can only be called inside animated-visibility content.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import compose.components.Loader
import compose.components.decorations.SecondaryText
import name.kropp.kotlinx.gettext.I18n

@Composable
fun AnimatedVisibilityScope.RemovingLoader(i18n: I18n) {
    Loader {
        SecondaryText(i18n.tr("Removing…"))
    }
}
