/*
 * Lays out the proxy credential fields inside a row: a username input above a bottom-aligned strip
 * that holds the password row, which gets the shared password state and its loaded flag.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings

import compose.components.layout.HorizontalZebra

import jewel.Input
import jewel.getUnit

import name.kropp.kotlinx.gettext.I18n

@Suppress("FunctionName")
@Composable
internal fun RowScope.ProxySectionRowContent(
    i18n: I18n,
    settings: State<SelfSettings>,
    settingsManager: SettingsManager,
    proxyPasswordIsLoaded: Boolean,
    proxyPasswordState: MutableState<String>,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The username is read from settings.value on each recomposition, so it shows whatever
        // SelfSettings the State currently holds, while edits go through ProxyUsernameChanged.
        Input(
            text = settings.value.proxy.auth.username,
            onValueChange = ProxyUsernameChanged(settingsManager),
            label = i18n.tr("Username"),
        )

        // ProxyPasswordRow(...) returns a function that is invoked with the strip's receiver
        // through (this), so the password row renders inside the strip's content scope.
        HorizontalZebra(
            getUnit(1.5),
            verticalAlignment = Alignment.Bottom,
            content = { ProxyPasswordRow(
                proxyPasswordIsLoaded, i18n, proxyPasswordState, settingsManager
            )(this) },
        )
    }
}
