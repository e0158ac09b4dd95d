/*
 * Draws the same fixed "Update to" label, translated through I18n. The RowScope parameter is not
 * used.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import jewel.Label

import name.kropp.kotlinx.gettext.I18n

internal class ToolUpdateToLabel(
    private val i18n: I18n
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Label(i18n.tr("Update to"))
    }
}
