/*
 * Draws the translated "Organization URL:" label as a composable that takes an animated visibility
 * scope, so it can be passed straight in as animated content.
 */
package compose.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import jewel.Label
import name.kropp.kotlinx.gettext.I18n

// "Organization URL" text label
class OrganizationUrlLabel(private val i18n: I18n) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        Label(i18n.tr("Organization URL:"))
    }
}
