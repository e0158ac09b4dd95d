/*
 * Composes the right side of the main top bar, emitting sibling elements into the caller's layout
 * in a fixed order: the update status, an expired-account warning, a what's-new icon with a
 * tooltip, and then the main menu. The warning and the icon appear only when their conditions
 * hold. Each one has its own spacer in front, so no gap is left when it is hidden. Account and
 * storage values are read through collectAsState, so changes to them recompose this content.
 */
package compose.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import com.jetbrains.toolbox.CheckingForUpdatesStatus
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.demo.LocalStorageManager
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.jewel.TooltipArea
import compose.navigation.Navigator
import jewel.unit
import name.kropp.kotlinx.gettext.I18n
import unnamed.WARNING_TEXT_COLOR

internal class MainTopBarContent(
    private val accountManager: AccountManager,
    private val selfUpdates: UpdateInfo,
    private val i18n: I18n,
    private val topAppBarTextStyle: TextStyle,
    private val checkForUpdatesState: State<CheckingForUpdatesStatus>,
    private val updateManager: UpdateManager,
    private val statisticsManager: StatisticsManager,
    private val navigator: Navigator,
) {
    @Composable
    operator fun invoke() {
        Box(contentAlignment = Alignment.CenterEnd, modifier = Modifier) {
            // Providing the bar style as LocalTextStyle makes it the default for any text inside
            // the update status, and the style is also passed in explicitly.
            CompositionLocalProvider(LocalTextStyle provides topAppBarTextStyle) {
                MainUpdateStatusContent(checkForUpdatesState, selfUpdates, i18n, updateManager, topAppBarTextStyle)
            }
        }

        // warn when the active JetBrains Account has expired
        val account = accountManager.jba.activeAccount.collectAsState().value
        // Comparing with true treats a missing active account like one that has not expired, so
        // nothing is shown for it.
        if (account?.expired == true) {
            Spacer(Modifier.width(1.unit))
            JbaAuthenticationWarning(WARNING_TEXT_COLOR.dark)
        }

        val storageManager = LocalStorageManager.current
        val storage = storageManager.storage.collectAsState().value
        val lastWhatsNewBuildNumber = storage.lastShownWhatsNewBuildNumber

        val latestFeedItem = selfUpdates.currentFeedItem
        if (shouldShowWhatsNewIcon(
                selfUpdates = selfUpdates,
                currentFeedItem = latestFeedItem,
                lastShownBuildNumber = lastWhatsNewBuildNumber,
            )
        ) {
            // Even when shouldShowWhatsNewIcon returns true, a null feed item renders nothing, not
            // even the spacer.
            latestFeedItem?.let {
                Spacer(Modifier.width(1.unit))
                // The tooltip string is built once and passed to both TooltipArea and
                // WhatsNewTooltip, so both show the same text.
                val tooltip = i18n.tr("What's new in version {{version}}", "version" to it.version)
                TooltipArea(
                    tooltip = tooltip,
                ) {
                    WhatsNewTooltip(
                        tooltip = tooltip,
                        statisticsManager = statisticsManager,
                        navigator = navigator,
                        latestFeedItem = it,
                        storageManager = storageManager,
                        selfUpdates = selfUpdates,
                    )
                }
            }
        }

        Spacer(Modifier.width(1.unit))
        MainMenu()
    }
}
