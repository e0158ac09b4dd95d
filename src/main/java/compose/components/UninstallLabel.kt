/*
 * Composable text of the uninstall menu entry, translated through the given I18n; it sets no
 * colour itself.
 */
package compose.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import name.kropp.kotlinx.gettext.I18n

/** The "Uninstall…" entry of a tool's menu; callers give it the error colour. */
@Composable
fun UninstallLabel(i18n: I18n) {
    Text(i18n.tr("Uninstall…"))
}
