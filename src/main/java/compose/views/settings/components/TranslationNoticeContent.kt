/*
 * Shows the community-translation notice as tagged text. The translated message has the
 * application name substituted into its placeholder and contains a [url] tag. Clicking that tag
 * opens its target through OpenTranslationUrl.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.OSIntegrationManager

import compose.components.TaggedText

import name.kropp.kotlinx.gettext.I18n

class TranslationNoticeContent(
    private val i18n: I18n,
    private val osIntegrationManager: OSIntegrationManager
) {
    @Composable
    fun Content() {
        TaggedText(
            i18n.tr(
                "Localization for this language is supported by the {{appName}} user community. Untranslated interface text appears in English. You may encounter other errors and inconsistencies. If you'd like to help the community with this translation, you're more than welcome to [url]https://youtrack.jetbrains.com/issue/TBX-8334|join[/url]",
                "appName" to "Toolbox App"
            ), onLinkClick = OpenTranslationUrl(osIntegrationManager)
        )
    }
}
