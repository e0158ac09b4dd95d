package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import jewel.Button
import jewel.Checkbox
import jewel.unit
import navigation.LocalNavigator

/** The agreement to accept (with the usage statistics choice) before the main screen; Exit quits. */
@Composable
fun EndUserAgreement() {
    val i18n = LocalI18n.current
    val settingsManager = LocalSettingsManager.current
    val statsAllowed = remember { mutableStateOf(settingsManager.settings.value.statistics.enabled) }
    Column(Modifier.fillMaxSize().padding(2.unit)) {
        EuaText(Modifier.weight(1f))
        Checkbox(
            i18n.tr("Help JetBrains to improve {{appName}} by sending anonymous usage statistics", "appName" to "Toolbox App"),
            statsAllowed.value,
            StatsAllowedChanged(statsAllowed)
        )
        Row(Modifier.fillMaxWidth().padding(top = 2.unit), horizontalArrangement = Arrangement.spacedBy(1.unit, androidx.compose.ui.Alignment.End)) {
            Button(
                i18n.tr("Exit"),
                HideWindowAndExit(LocalApplicationWindow.current, rememberCoroutineScope(), LocalStatisticsManager.current),
                secondary = true
            )
            Button(
                i18n.tr("Accept"),
                AcceptAndNavigate(LocalEndUserAgreementManager.current, settingsManager, LocalNavigator.current, statsAllowed),
                primary = true
            )
        }
    }
}
