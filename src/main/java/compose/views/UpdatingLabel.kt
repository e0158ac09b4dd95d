package compose.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import compose.components.Loader
import name.kropp.kotlinx.gettext.I18n

/**
 * Loader shown in the main view while an update is in progress.
 */
@Composable
internal fun AnimatedVisibilityScope.UpdatingLabel(i18n: I18n) {
    // The text is looked up as written, ellipsis included, as a gettext key.
    Loader(i18n.tr("Updating…"))
}
