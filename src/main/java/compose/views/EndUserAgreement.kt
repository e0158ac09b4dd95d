/*
 * Shows the end-user agreement above a footer that holds the statistics checkbox and the Accept
 * and Exit buttons. The checkbox works on a local state seeded from the saved settings, and that
 * same state is shared by the checkbox's change handler and by AcceptAndNavigate. Exit uses
 * HideWindowAndExit, built from the application window, a coroutine scope of this composition and
 * the statistics manager.
 */
package compose.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import com.jetbrains.toolbox.demo.LocalEndUserAgreementManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import compose.components.EuaText
import components.layout.ViewFooter
import jewel.Button
import jewel.Checkbox
import jewel.unit
import navigation.LocalNavigator
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.APP_VERTICAL_PADDING

/**
 * The end-user agreement: its text, the anonymous statistics choice, Accept (then Main) and Exit.
 */
@Composable
fun EndUserAgreement() {
    val i18n = LocalI18n.current
    val settingsManager = LocalSettingsManager.current
    val navigator = LocalNavigator.current
    val endUserAgreementManager = LocalEndUserAgreementManager.current
    // Seeded once from settings; because remember has no key, later settings changes do not reset
    // the box.
    val statsAllowed = remember { mutableStateOf(settingsManager.settings.value.statistics.enabled) }
    val exit = HideWindowAndExit(LocalApplicationWindow.current, rememberCoroutineScope(), LocalStatisticsManager.current)

    Column {
        // Weight 1 lets the text take all the height the footer leaves, which keeps the footer at
        // the bottom.
        EuaText(Modifier.weight(1f), PaddingValues(APP_HORIZONTAL_PADDING, APP_VERTICAL_PADDING))
        ViewFooter {
            Column {
                Checkbox(
                    i18n.tr("Help JetBrains to improve {{appName}} by sending anonymous usage statistics", "appName" to "Toolbox App"),
                    statsAllowed.value,
                    remember(statsAllowed) { StatsAllowedChanged(statsAllowed) },
                )
                Spacer(Modifier.height(2.unit))
                Row {
                    // Accept is the default button.
                    Button(
                        i18n.tr("Accept"),
                        AcceptAndNavigate(endUserAgreementManager, settingsManager, navigator, statsAllowed),
                        isDefault = true,
                    )
                    Spacer(Modifier.width(1.unit))
                    Button(i18n.tr("Exit"), exit)
                }
            }
        }
    }
}
