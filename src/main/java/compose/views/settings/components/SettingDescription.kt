/*
 * Renders a setting's explanation either as plain secondary-coloured text or as simple HTML,
 * optionally stretched to the full width.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import compose.jewel.SimpleHtmlView

import unnamed.APP_HORIZONTAL_PADDING
import unnamed.SECONDARY_TEXT_COLOR

/**
 * A setting's explanation in secondary text; with HTML tags allowed it is rendered as simple HTML.
 */
@Composable
internal fun SettingDescription(
    description: String,
    fillWidth: Boolean = false,
    allowHtmlTags: Boolean = false,
    fillWidthWithPaddings: Boolean = false,
) {
    // fillWidthWithPaddings also adds the app's horizontal padding inside the full width. With
    // neither flag, the modifier is empty and the text takes only its own width.
    val modifier = Modifier
        .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
        .then(if (fillWidthWithPaddings) Modifier.fillMaxWidth().padding(horizontal = APP_HORIZONTAL_PADDING) else Modifier)
    // Only the plain Text is given SECONDARY_TEXT_COLOR; no colour is passed to the HTML view from
    // here.
    if (allowHtmlTags) SimpleHtmlView(description, modifier) else Text(description, modifier, color = SECONDARY_TEXT_COLOR.current)
}
