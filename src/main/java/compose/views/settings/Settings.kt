/*
 * Builds the settings screen: a View whose credentials area shows account preferences in the
 * secondary text color, and whose main content switches between a Settings tab and an About tab.
 * The caller owns two MutableStates. One picks the selected tab, and tab switches write back into
 * it. The other names a form field to highlight; it is copied once into local state and decides
 * which expandable sections start open. When asked, the screen watches login events and navigates
 * back after a successful login. When the screen leaves composition, the caller's highlight is
 * reset to None so a later visit starts unhighlighted.
 */
package compose.views.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable

import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager

import components.layout.View
import components.layout.ViewDelimiter
import components.layout.viewDelimiterDefaultPadding

import compose.components.TabSwitch
import compose.components.TabSwitchItemTitleImpl
import compose.components.DefaultTabSwitchContentPadding
import compose.components.form.FormFields
import compose.components.form.HighlightedFormField
import compose.navigation.Navigator

import jewel.unit


import name.kropp.kotlinx.gettext.I18n

import navigation.LocalNavigator
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.SECONDARY_TEXT_COLOR

/**
 * highlightedField is read only at first composition and cleared on dispose, while selectedTab is
 * read on every recomposition and written on each tab switch.
 */
@Composable
internal fun Settings(
  updates: UpdateInfo,
  selectedTab: MutableState<SettingsTabs> = mutableStateOf(SettingsTabs.Settings),
  highlightedField: MutableState<FormFields> = mutableStateOf(FormFields.None),
  navigateBackOnLogin: Boolean = false,
) {
  // Every service comes from a composition local, so each one needs a provider somewhere above
  // this screen.
  val statisticsManager: StatisticsManager = LocalStatisticsManager.current
  val accountManager: AccountManager = LocalAccountManager.current
  val navigator: Navigator = LocalNavigator.current
  val i18n: I18n = LocalI18n.current
  val enterpriseConfigManager: EnterpriseConfigManager = LocalEnterpriseConfigManager.current

  // The State object itself is passed down rather than its value, so readers in the Settings tab
  // recompose when the enterprise connection changes.
  val isConnectedToEnterprise: State<Boolean> = enterpriseConfigManager.isConnected.collectAsState()
  // remember keeps only the first value. For example, entering with Proxy keeps Proxy highlighted
  // even if the caller's state changes later.
  val highlightedFormField: MutableState<HighlightedFormField> = remember { mutableStateOf(HighlightedFormField(highlightedField.value)) }
  // The shell scripts section opens expanded when its field is highlighted, and the proxy section
  // follows the same rule on the next line.
  val toolsExpanded: MutableState<Boolean> = rememberExpandable(highlightedField.value == FormFields.ShellScripts)
  val proxyExpanded: MutableState<Boolean> = rememberExpandable(highlightedField.value == FormFields.Proxy)
  // This flag is shared with the Settings tab content and set back to false when a login succeeds.
  val loginCanceled: MutableState<Boolean> = remember { mutableStateOf(false) }
  // One collector for as long as the screen is shown; navigation back happens on a successful
  // login, and the flag is cleared first.
  if (navigateBackOnLogin) {
    LaunchedEffect(Unit) {
      accountManager.jba.authEvent.collect {
        if (it is AuthEvent.LoggedIn) {
          loginCanceled.value = false
          navigator.back()
        }
      }
    }
  }

  // Only the About tab asks View for top padding; because selectedTab is read here, the padding
  // updates on each tab switch.
  val hasTopPadding = selectedTab.value == SettingsTabs.About

  // The tabs list must follow SettingsTabs declaration order, since the selected index comes from
  // ordinal and a switch index is mapped back through values().
  View(
    credentialsSourceContent = {
      CompositionLocalProvider(
        LocalContentColor provides SECONDARY_TEXT_COLOR.current,
        LocalContentAlpha provides SECONDARY_TEXT_COLOR.current.alpha
      ) {
        AccountPreferenceContent(
          i18n = i18n,
          statisticsManager = statisticsManager,
          navigator = navigator
        )
      }
    },
    contentPadding = PaddingValues(0.unit),
    hasTopPadding = hasTopPadding,
    scrollable = false,
    content = {
      val tabs = listOf(
        TabSwitchItemTitleImpl(
          i18n.tr("Settings"),
          content = {
            SettingsTabContent(
              highlightedField = highlightedFormField,
              loginCanceled = loginCanceled,
              updates = updates,
              isConnectedToEnterprise = isConnectedToEnterprise,
              accountManager = accountManager,
              statisticsManager = statisticsManager,
              toolsExpanded = toolsExpanded,
              proxyExpanded = proxyExpanded
            )
          }
        ),
        TabSwitchItemTitleImpl(
          i18n.tr("About"),
          contentPadding = PaddingValues(
            start = APP_HORIZONTAL_PADDING,
            top = DefaultTabSwitchContentPadding.calculateTopPadding(),
            end = APP_HORIZONTAL_PADDING,
            bottom = DefaultTabSwitchContentPadding.calculateBottomPadding()
          ),
          content = {
            AboutTabContent(
              updates = updates,
              i18n = i18n,
              statisticsManager = statisticsManager
            )
          }
        )
      )
      TabSwitch(
        items = tabs,
        selectedTabIndex = selectedTab.value.ordinal,
        onSwitch = { index, generator ->
          selectedTab.value = SettingsTabs.values()[index]
          statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            // The logged tab reads the value just written, so it records the tab switched to; any
            // tab other than About is logged as SETTINGS.
            action = FusEnums.UIAction.SWITCH
            this.generator = generator
            tab = if (selectedTab.value == SettingsTabs.About) FusEnums.UITab.ABOUT else FusEnums.UITab.SETTINGS
          }
        }
      )
    }
  )

  DisposableEffect(key1 = Unit) {
    // The check skips a state write when nothing was highlighted.
    onDispose { if (highlightedField.value != FormFields.None) highlightedField.value = FormFields.None }
  }
}

// A highlighted section starts expanded; the others keep their saved state.
@Composable
private fun rememberExpandable(expanded: Boolean): MutableState<Boolean> {
  // remember is not restored from saved state, so a highlighted section comes back expanded when
  // it is recreated. Sections that are not highlighted restore the user's last toggle and start
  // collapsed.
  val expandableState = if (expanded) {
    remember { mutableStateOf(true) }
  } else {
    rememberSaveable {
      mutableStateOf(false)
    }
  }
  return expandableState
}

/**
 * Puts the app's horizontal padding on both sides and keeps the default delimiter's vertical
 * padding.
 */
@Composable
internal fun AccountDelimiter() = ViewDelimiter(
  contentPadding = PaddingValues(
    start = APP_HORIZONTAL_PADDING,
    top = viewDelimiterDefaultPadding.calculateTopPadding(),
    end = APP_HORIZONTAL_PADDING,
    bottom = viewDelimiterDefaultPadding.calculateBottomPadding()
  )
)
