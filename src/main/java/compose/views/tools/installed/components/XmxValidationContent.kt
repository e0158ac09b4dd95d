/*
 * Overlays three XMX messages (valid, unparseable and below the default) inside one box, each
 * wrapped in FastFadeInOut and driven by its own Boolean state.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import compose.components.decorations.FastFadeInOut
import compose.components.layout.VerticalZebraScope
import name.kropp.kotlinx.gettext.I18n

/**
 * Holds the [FastFadeInOut] components which set their visibility based on [isValidXmx], [isInvalidXmx] and [isOutOfRangeXmx].
 */
@Composable
internal fun VerticalZebraScope.XmxValidationContent(
    isValidXmx: State<Boolean>,
    i18n: I18n,
    defaultXmx: Long,
    isInvalidXmx: State<Boolean>,
    isOutOfRangeXmx: State<Boolean>
) {
    // Box draws its children on top of each other in the top-start corner, so the messages overlap
    // instead of stacking vertically.
    Box(
        contentAlignment = Alignment.TopStart
    ) {
        FastFadeInOut(isValidXmx.value) {
            ValidXmxContent(i18n, defaultXmx)
        }
        FastFadeInOut(isInvalidXmx.value) {
            InvalidXmxContent(i18n)
        }
        FastFadeInOut(isOutOfRangeXmx.value) {
            OutOfRangeXmxContent(i18n, defaultXmx)
        }
    }
}
