/*
 * Renders a context-help entry with a translated caption. Its help body is the
 * community-translation notice, which is built only when ContextHelp composes the helpContent
 * lambda.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.OSIntegrationManager

import compose.components.form.ContextHelp

import name.kropp.kotlinx.gettext.I18n

class CommunityTranslationHelp(
    private val i18n: I18n,
    private val osIntegrationManager: OSIntegrationManager
) {
    @Composable
    fun Content(animatedVisibilityScope: AnimatedVisibilityScope) {
        ContextHelp(
            i18n.tr("More on community-driven translations"),
            helpContent = { TranslationNoticeContent(i18n, osIntegrationManager).Content() }
        )
    }
}
