/*
 * Composable callback that draws the items of the top bar in a fixed order. The update status
 * comes first, under the bar's own text style. Next comes a warning if the active JBA account has
 * expired, then a What's New tooltip when shouldShowWhatsNewIcon allows it, and last the main
 * menu. The account and storage values are read through collectAsState, so changes to them
 * recompose this content. A one-unit spacer comes before each optional item and before the menu.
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

class TopBarContent(
    private val accountManager: AccountManager,
    private val selfUpdates: UpdateInfo,
    private val i18n: I18n,
    private val topAppBarTextStyle: TextStyle,
    private val checkForUpdatesState: State<CheckingForUpdatesStatus>,
    private val updateManager: UpdateManager,
    private val statisticsManager: StatisticsManager,
    private val navigator: Navigator
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Box(contentAlignment = Alignment.CenterEnd) {
            // The bar text style is provided only to the update status content; the items after
            // this Box keep the surrounding style.
            CompositionLocalProvider(LocalTextStyle provides topAppBarTextStyle) {
                MainUpdateStatusContent(
                    checkForUpdatesState = checkForUpdatesState,
                    selfUpdates = selfUpdates,
                    i18n = i18n,
                    updateManager = updateManager,
                    topAppBarTextStyle = topAppBarTextStyle,
                )
            }
        }

        val jba = accountManager.jba
        val activeAccount = jba.activeAccount.collectAsState().value
        // A null account, or one that has not expired, shows nothing; only expired == true adds
        // the spacer and the warning.
        if (activeAccount?.expired == true) {
            Spacer(Modifier.width(1.unit))
            JbaAuthenticationWarning(WARNING_TEXT_COLOR.dark)
        }

        val storageManager = LocalStorageManager.current
        val storage = storageManager.storage.collectAsState().value
        // This last shown build number is passed to shouldShowWhatsNewIcon together with the
        // current feed item to decide whether the icon appears.
        val whatsNewLastVersionShown = storage.lastShownWhatsNewBuildNumber

        val currentFeedItem = selfUpdates.currentFeedItem
        if (shouldShowWhatsNewIcon(
                selfUpdates = selfUpdates,
                currentFeedItem = currentFeedItem,
                lastShownBuildNumber = whatsNewLastVersionShown
            )
        ) {
            // If the check passes but the feed item is null, nothing is drawn here, not even the
            // spacer.
            currentFeedItem?.let { feedItem ->
                Spacer(Modifier.width(1.unit))
                // The version placeholder is filled from the feed item, so a feed version of 2.1
                // yields "What's new in version 2.1" (subject to translation).
                val whatsNewHint = i18n.tr("What's new in version {{version}}", "version" to feedItem.version)
                TooltipArea(whatsNewHint) {
                    WhatsNewTooltip(whatsNewHint, statisticsManager, navigator, feedItem, storageManager, selfUpdates)
                }
            }
        }

        // This spacer is always drawn, so the menu stays apart from whichever item comes before
        // it.
        Spacer(Modifier.width(1.unit))

        MainMenu()
    }
}
