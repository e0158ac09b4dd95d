/*
 * Wraps the configuration URL input in a form Field for use as animated content. The visibility
 * scope is accepted to fit that slot, and the three dependencies are handed unchanged to
 * ProxyUrlField.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import compose.components.form.Field
import name.kropp.kotlinx.gettext.I18n

internal class ProxyUrlFadeContent(
    private val i18n: I18n,
    private val settingsState: State<SelfSettings>,
    private val settingsManager: SettingsManager,
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        Field {
            // The Field content's receiver is passed as the RowScope that ProxyUrlField expects,
            // and a new instance is built on each composition.
            ProxyUrlField(
                i18n = i18n,
                settingsState = settingsState,
                settingsManager = settingsManager,
            ).invoke(this)
        }
    }
}
