package compose.views.tools.installed.components

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import name.kropp.kotlinx.gettext.I18n

/**
 * Displays the text when the Java runtime XMX provided by the user
 * is less than the "default" XMX.
 */
@Composable
internal fun OutOfRangeXmxContent(
    i18n: I18n,
    defaultXmx: Long
) {
    // The substituted bound is defaultXmx as a plain number, so a default of 512 reads "Heap size
    // cannot be less than 512 MB".
    Text(
        text = i18n.tr("Heap size cannot be less than {{minValue}} MB", "minValue" to "$defaultXmx"),
        style = MaterialTheme.typography.body2.copy(color = MaterialTheme.colors.onError)
    )
}
