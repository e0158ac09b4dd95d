/*
 * Shows a masked proxy password input, with a loader fading in over it until the stored password
 * has loaded. Each edit goes through ProxyPasswordChanged, which updates both the settings manager
 * and proxyPasswordState, so the field redraws with the typed text.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.jetbrains.toolbox.SettingsManager
import compose.components.Loader
import compose.components.decorations.FadeInOut
import compose.components.layout.HorizontalZebraScope
import jewel.Input
import name.kropp.kotlinx.gettext.I18n

internal class ProxyPasswordRow(
    private val proxyPasswordIsLoaded: Boolean,
    private val i18n: I18n,
    private val proxyPasswordState: MutableState<String>,
    private val settingsManager: SettingsManager
) : @Composable (HorizontalZebraScope) -> Unit {

    @Composable
    override operator fun invoke(scope: HorizontalZebraScope) {
        // Changing the key when loading finishes makes Compose treat its contents as new, so state
        // they remembered before the load is dropped and the input starts again from the loaded
        // value.
        key(proxyPasswordIsLoaded) {
            Input(
                value = proxyPasswordState.value ?: "",
                onValueChange = ProxyPasswordChanged(settingsManager, proxyPasswordState),
                label = i18n.tr("Password"),
                visualTransformation = PasswordVisualTransformation(),
            )
            // Shown while the stored password is still being loaded.
            FadeInOut(visible = !proxyPasswordIsLoaded) {
                Loader()
            }
        }
    }
}
