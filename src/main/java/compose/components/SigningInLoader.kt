/*
 * Shows a Loader captioned with the translated "Signing in…" text, as a composable that takes an
 * animated visibility scope.
 */
package compose.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import name.kropp.kotlinx.gettext.I18n

// Loader to use for signing in state
class SigningInLoader(private val i18n: I18n) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        Loader(i18n.tr("Signing in…"))
    }
}
