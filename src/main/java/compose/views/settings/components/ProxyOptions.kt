/*
 * Lays out the settings shown while a proxy is enabled: a type picker, then three fading panels of
 * which the chosen proxy type makes one visible. A launched effect loads the stored password once
 * per entry into composition. The password text and a loaded flag live in remembered state and are
 * passed to the credentials row. Each panel hands an onAnimationEnd callback built on the
 * collapsible section, so newly shown content can be brought into view.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.ProxyType
import com.jetbrains.toolbox.datamodel.SelfSettings

import compose.components.decorations.FadeInOut
import compose.components.form.Field
import compose.components.layout.CollapsibleColumnScope

import kotlinx.coroutines.coroutineScope

import name.kropp.kotlinx.gettext.I18n

/**
 * The options of an enabled proxy: the type, then what that type needs (the system settings link,
 * the configuration URL, or the address with the credentials, whose password is loaded once).
 */
@Composable
internal fun AnimatedVisibilityScope.proxyOptions(
  settings: SelfSettings,
  proxyType: ProxyType,
  proxyTypeDescriptions: Map<ProxyType, String>,
  i18n: I18n,
  settingsManager: SettingsManager,
  collapsibleSectionScope: CollapsibleColumnScope,
  osIntegration: OSIntegrationManager,
) {
  // Passed down as State, so readers built in this composition see the newest settings object
  // rather than the one captured when they were created.
  val settingsState = rememberUpdatedState(settings)
  // Both survive recomposition; the password starts empty and the flag stays false until the
  // effect below completes.
  val proxyPasswordState = remember { mutableStateOf("") }
  val proxyPasswordIsLoaded = remember { mutableStateOf(false) }
  // Keyed on Unit, so it runs once while this composable stays in composition. coroutineScope
  // returns only after everything launched inside it finishes, so a true flag means loading is
  // done. The flag passed in is read before it is set, which is false at that point.
  LaunchedEffect(Unit) {
    coroutineScope { proxySectionPasswordEffect(proxyPasswordIsLoaded.value, settingsManager, proxyPasswordState) }
    proxyPasswordIsLoaded.value = true
  }

  // One under the other: the visibility scope lays its children on top of each other.
  Column {
  // The radio group is a function object, invoked with the Field lambda's receiver.
  Field { ProxyTypeRadioGroupField(proxyType, proxyTypeDescriptions, i18n, settingsManager)(this) }
  // Each panel's end-of-animation callback targets the collapsible section, so the panel that just
  // appeared can be scrolled into view.
  FadeInOut(proxyType == ProxyType.SYSTEM, onAnimationEnd = SystemProxyEnsureVisible(collapsibleSectionScope)) {
    SystemProxyFadeContent(i18n, osIntegration)(this)
  }
  FadeInOut(proxyType == ProxyType.AUTOMATIC, onAnimationEnd = ProxyUrlEnsureVisible(collapsibleSectionScope)) {
    ProxyUrlFadeContent(i18n, settingsState, settingsManager)(this)
  }
  // HTTP and SOCKS share one panel: the address plus the credentials.
  FadeInOut(proxyType == ProxyType.HTTP || proxyType == ProxyType.SOCKS, onAnimationEnd = collapsibleSectionScope::ensureVisible) {
    Column {
    // The FadeInOut scope is named explicitly because inside Column, `this` would be the column's
    // scope.
    ProxyAddressField(i18n, settingsState, settingsManager)(this@FadeInOut)
    Field(label = { ProxyCredentialsLabel(i18n)(this) }) {
      ProxySectionRowContent(i18n, settingsState, settingsManager, proxyPasswordIsLoaded.value, proxyPasswordState)
    }
    }
  }
  }
}
