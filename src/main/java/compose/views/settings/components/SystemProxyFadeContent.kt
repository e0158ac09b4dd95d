/*
 * Places the system proxy link inside a form Field with its own paddings, for use as animated
 * content. The horizontal insets reuse the default field paddings and the vertical ones are set in
 * units. The link itself opens the OS proxy settings through the integration manager.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.toolbox.OSIntegrationManager
import compose.components.form.Field
import compose.components.form.DefaultFieldPaddings
import jewel.getUnit
import name.kropp.kotlinx.gettext.I18n

internal class SystemProxyFadeContent(
    private val i18n: I18n,
    private val osIntegration: OSIntegrationManager,
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Start and end come from DefaultFieldPaddings resolved as left-to-right, while top and
        // bottom use 2 and 1 units instead.
        Field(
            paddings =
                PaddingValues(
                    start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                    top = 2.getUnit(),
                    end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                    bottom = 1.getUnit(),
                ),
        ) {
            // The Field content's receiver is passed as the RowScope that SystemProxyLinkField
            // expects.
            SystemProxyLinkField(
                i18n = i18n,
                osIntegration = osIntegration,
            ).invoke(this)
        }
    }
}
