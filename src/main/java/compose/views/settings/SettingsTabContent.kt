/*
 * Composes the Settings and About tabs and the account line under the Settings title.
 * SettingsTabContent renders its sections in a fixed order and keeps no state of its own: the
 * highlighted field, the login cancellation and the tools and proxy expanded flags are the
 * caller's states, which it reads and flips. AboutTabContent shows the app card and logs the
 * opening of the third-party list before navigating to it. AccountPreferenceContent chooses
 * between the logged-in email and a log-in link.
 */
package compose.views.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager

import compose.components.form.HighlightedFormField
import compose.components.form.LocalHighlightedFormField
import compose.navigation.Navigator
import compose.views.settings.components.AccountCard
import compose.views.settings.components.AppCard
import compose.views.settings.components.AppearanceBehaviorSection
import compose.views.settings.components.EnterpriseAccountCard
import compose.views.settings.components.EnterpriseCompanyCard
import compose.views.settings.components.InternalSection
import compose.views.settings.components.LoginAction
import compose.views.settings.components.ProxySection
import compose.views.settings.components.ToolsSection

import compose.components.Link
import jewel.unit
import navigation.Screen

import name.kropp.kotlinx.gettext.I18n

/**
 * The Settings tab: the account card (the organization when connected, else JetBrains Account),
 * then the appearance and behaviour, tools, proxy and internal sections. The highlighted field is
 * handed to the fields below through LocalHighlightedFormField.
 */
@Composable
internal fun SettingsTabContent(
  highlightedField: MutableState<HighlightedFormField>,
  loginCanceled: MutableState<Boolean>,
  updates: UpdateInfo,
  isConnectedToEnterprise: State<Boolean>,
  accountManager: AccountManager,
  statisticsManager: StatisticsManager,
  toolsExpanded: MutableState<Boolean>,
  proxyExpanded: MutableState<Boolean>,
) {
  // Reading highlightedField.value here means a newly highlighted field recomposes the provider
  // and every section that reads LocalHighlightedFormField.
  CompositionLocalProvider(LocalHighlightedFormField provides highlightedField.value) {
    Column {
      // As in the main menu, an enterprise connection replaces the JetBrains Account.
      if (isConnectedToEnterprise.value) {
        // The first enterprise account is shown as the primary one; with no account yet, the
        // company card appears instead.
        val primary = accountManager.enterprise.accounts.collectAsState().value.firstOrNull()
        if (primary != null) EnterpriseAccountCard(primary) else EnterpriseCompanyCard()
      } else AccountCard(onLoginCancel = { loginCanceled.value = true })
      AccountDelimiter()
      AppearanceBehaviorSection(updates)
      // Each click flips the caller's flag, so the section's expansion is kept by the caller, not
      // here.
      ToolsSection(onClick = { toolsExpanded.value = !toolsExpanded.value }, expanded = toolsExpanded.value)
      ProxySection(onClick = { proxyExpanded.value = !proxyExpanded.value }, expanded = proxyExpanded.value)
      InternalSection()
    }
  }
}

/** The About tab: the card of the app itself, then the link to the third-party software list. */
@Composable
internal fun AboutTabContent(updates: UpdateInfo, i18n: I18n, statisticsManager: StatisticsManager) {
  // Taken from navigation.LocalNavigator rather than passed in, unlike in
  // AccountPreferenceContent.
  val navigator = navigation.LocalNavigator.current
  Column {
    AppCard(updates)
    Spacer(Modifier.height(1.unit))
    // The open is logged as a mouse action before navigating to the third-party list.
    Link(i18n.tr("Third-Party Software List"), onClick = {
      statisticsManager.logger.log(Fus.Counters.UI.thirdPartySoftware, FusEnums.UIAction.OPEN, FusEnums.UIGenerator.MOUSE)
      navigator.navigate(Screen.ThirdParty)
    })
  }
}

/**
 * The line under the Settings title: who the settings belong to, or a link to log in; nothing
 * when connected to an enterprise, as in the main menu.
 */
@Composable
internal fun AccountPreferenceContent(i18n: I18n, statisticsManager: StatisticsManager, navigator: Navigator) {
  val jba = com.jetbrains.toolbox.demo.LocalAccountManager.current.jba
  val account = jba.activeAccount.collectAsState().value
  // Both states are collected before this early return, so every composition makes the same
  // collect calls; an enterprise connection renders nothing.
  if (com.jetbrains.toolbox.demo.LocalEnterpriseConfigManager.current.isConnected.collectAsState().value) return
  if (account != null) {
    // The account's email is shown as the name.
    Text(i18n.tr("Logged in as {{name}}", "name" to account.email))
  } else {
    Link(i18n.tr("Log in to JetBrains Account"), onClick = LoginAction(jba, statisticsManager))
  }
}
