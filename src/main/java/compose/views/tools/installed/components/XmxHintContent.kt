/*
 * Two texts for under the heap size field, both at body2 size: the default-value hint in the
 * secondary colour and the whole-megabytes error in the theme's onError colour.
 */
package compose.views.tools.installed.components

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import name.kropp.kotlinx.gettext.I18n
import unnamed.SECONDARY_TEXT_COLOR

/** Hint under a valid heap size: the value an empty field falls back to. */
@Composable
internal fun ValidXmxContent(i18n: I18n, defaultXmx: Long) {
    // defaultXmx is inserted as plain digits into the translated sentence.
    Text(
        text = i18n.tr("Leave empty to use the default of {{defaultValue}} MB", "defaultValue" to "$defaultXmx"),
        style = MaterialTheme.typography.body2.copy(color = SECONDARY_TEXT_COLOR.current)
    )
}

/** Error under a heap size that is not a whole number of megabytes. */
@Composable
internal fun InvalidXmxContent(i18n: I18n) {
    // onError serves as the error text colour; the theme gives it the same value as error.
    Text(
        text = i18n.tr("Heap size must be a whole number of megabytes"),
        style = MaterialTheme.typography.body2.copy(color = MaterialTheme.colors.onError)
    )
}
