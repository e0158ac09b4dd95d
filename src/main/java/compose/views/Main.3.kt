/*
 * Builds the app's main dropdown menu and acts on each selection by its string key. MainMenu reads
 * its services from composition locals. It collects the account and enterprise state so the menu
 * recomposes when either changes. It then puts an optional account section in front of a fixed
 * list of entries. Each click starts work through the account manager, the application manager, or
 * the composable's remembered coroutine scope, which often runs on the IO dispatcher.
 */
package compose.views

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import com.jetbrains.toolbox.demo.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import compose.components.form.FormFields
import compose.jewel.TooltipArea
import compose.navigation.CheckForUpdates
import compose.navigation.NavigateToSettings
import compose.navigation.QuitApp
import jewel.DropdownItem
import jewel.Dropdown
import jewel.getUnit
import jewel.icons.Icon
import jewel.icons.icon.ExternalLink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import navigation.LocalNavigator
import navigation.Screen

@Composable
fun MainMenu() {
    val jba = LocalAccountManager.current.jba
    val navigator = LocalNavigator.current
    val application = LocalApplicationManager.current
    val logger = LocalStatisticsManager.current
    val osIntegration = LocalOsIntegration.current
    val window = LocalApplicationWindow.current
    val i18n = LocalI18n.current
    val coroutineScope = rememberCoroutineScope()
    // Reading the collected state here makes the account section below rebuild whenever the active
    // account changes.
    val activeAccount = jba.activeAccount.collectAsState().value
    val isConnectedToEnterprise = LocalEnterpriseConfigManager.current.isConnected.collectAsState()
    // The first matching case wins, so an enterprise connection hides the account section whether
    // or not anyone is logged in. With no active account the section is a login entry, and with an
    // account it is an account entry; a delimiter follows in both cases.
    val jbAccountMenuItems = when {
        isConnectedToEnterprise.value -> emptyList()
        activeAccount == null -> listOf(
            DropdownItem("login")
            {
                Text(i18n.tr("Log in"))
                Spacer(Modifier.width(0.25.getUnit()))
                Icon(
                    imageVector = Icon.ExternalLink, contentDescription = "Opens in browser",
                    Modifier.size(2.getUnit())
                )
            },
            DropdownItem.delimiter
        )
        else -> listOf(
            DropdownItem("account") {
                AccountDropdownItem(activeAccount)
            },
            DropdownItem.delimiter
        )
    }

    // Each item's key must match a branch in onItemClick. A key with no branch is ignored, and a
    // branch with no item is never reached.
    Dropdown(
        jbAccountMenuItems
                + listOf(
            DropdownItem("updates") {
                MenuItemWithHotkey(i18n.tr("Check for updates"), CheckForUpdates)
            },
            DropdownItem("settings") {
                MenuItemWithHotkey(i18n.tr("Settings"), NavigateToSettings)
            },
            DropdownItem(text = i18n.tr("About"), value = "about"),
            DropdownItem("faq") {
                Text(i18n.tr("FAQ"))
                Spacer(Modifier.width(0.25.getUnit()))
                Icon(
                    imageVector = Icon.ExternalLink, contentDescription = "Opens in browser",
                    Modifier.size(2.getUnit())
                )
            },
            DropdownItem.delimiter,
            DropdownItem("quit") {
                MenuItemWithHotkey(i18n.tr("Quit"), QuitApp)
            },
        ),
        onItemClick = {
            when (it) {
                "login" -> {
                    // Login is only started here. Navigation on the next line happens at once
                    // without waiting, opening Settings with the Account field highlighted.
                    jba.launch { loginWithJetBrainsAccount(logger, jba) }
                    navigator.navigate(Screen.Settings(initialHighlightedField = FormFields.Account))
                }

                "account" -> {
                    coroutineScope.launch(Dispatchers.IO) { openAccountSettings(logger, navigator) }
                }

                "updates" -> {
                    application.launch { refreshApplicationsList(application) }
                }

                "settings" -> {
                    coroutineScope.launch(Dispatchers.IO) { openGeneralSettings(logger, navigator) }
                }

                "faq" -> {
                    // The website-open counter is logged synchronously, before the FAQ is opened
                    // in the background.
                    logger.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) {
                        action = FusEnums.UIAction.OPEN
                        generator = FusEnums.UIGenerator.MOUSE
                    }
                    coroutineScope.launch(Dispatchers.IO) { openFaq(osIntegration) }
                }

                "quit" -> {
                    // The window is hidden first so it disappears before the quit action runs. If
                    // there is no window, the safe call skips this step.
                    window.window?.isVisible = false

                    // MainMenuQuitAction(logger) produces a value that is invoked with the
                    // launched coroutine's own scope, on the scope's default dispatcher rather
                    // than IO.
                    coroutineScope.launch { MainMenuQuitAction(logger)(this) }
                }

                "about" -> {
                    coroutineScope.launch(Dispatchers.IO) { openAboutSettings(logger, navigator) }
                }
            }
        }, anchorIndication = ripple(bounded = false, radius = 1.5.getUnit())
    ) {
        // The tooltip label fills its appName placeholder through i18n.tr, and it wraps the icon
        // that opens the menu.
        TooltipArea(
            i18n.tr("{{appName}} menu", Pair("appName", "Toolbox App"))) {
            MainMenuIcon(i18n)
        }
    }
}
