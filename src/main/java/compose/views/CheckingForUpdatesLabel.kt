package compose.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import compose.components.Loader
import name.kropp.kotlinx.gettext.I18n

/**
 * Loader shown in the main view while checking for updates.
 */
@Composable
internal fun AnimatedVisibilityScope.CheckingForUpdatesLabel(i18n: I18n) {
    // The ellipsis is part of the gettext key, so translations must match it exactly.
    Loader(i18n.tr("Checking for updates…"))
}
