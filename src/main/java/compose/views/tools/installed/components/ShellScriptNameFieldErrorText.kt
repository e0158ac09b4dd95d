/*
 * Shows the error message for the shell script name field, translated through i18n and drawn in
 * body2 style with the theme's onError color.
 */
package compose.views.tools.installed.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

import name.kropp.kotlinx.gettext.I18n

/**
 * As an AnimatedVisibilityScope extension, it can only be called inside animated visibility
 * content.
 */
@Composable
fun AnimatedVisibilityScope.ShellScriptNameFieldErrorText(
    i18n: I18n,
) {
    Text(
        text = i18n.tr("Shell script name can contain only letters, digits, and hyphens"),
        style = MaterialTheme.typography.body2.copy(color = MaterialTheme.colors.onError)
    )
}
