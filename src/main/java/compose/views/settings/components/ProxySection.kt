/*
 * Renders a collapsible proxy settings section: a toggle that turns the proxy on or off and, while
 * it is on, an animated block of proxy options. State is read from the settings flow as Compose
 * state, and every change is written back with update on that same flow, which recomposes the
 * section. The effective type maps DISABLED to SYSTEM and is used both by the toggle's write and
 * by proxyOptions, so toggling never stores DISABLED.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.datamodel.ProxyType
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalSettingsManager
import compose.components.decorations.FadeInOut
import compose.components.decorations.DefaultVerticalExpandTransition
import compose.components.decorations.DefaultVerticalShrinkTransition
import compose.components.form.BooleanPreference
import compose.components.form.CollapsibleSection
import compose.components.form.FormFields
import compose.components.form.formField
import kotlinx.coroutines.flow.update

@Composable
fun ProxySection(onClick: () -> Unit, columnModifier: Modifier = Modifier, expanded: Boolean = false) {
  val settingsManager = LocalSettingsManager.current
  // Collecting the settings flow makes this section recompose on any settings change.
  val settings by settingsManager.settings.collectAsState()
  val osIntegration = LocalOsIntegration.current
  val i18n = LocalI18n.current

  // Rebuilt on each recomposition through i18n.tr; DISABLED has no label here.
  val proxyTypeDescriptions = mapOf(
    ProxyType.SYSTEM to i18n.tr("Use system settings"),
    ProxyType.AUTOMATIC to i18n.tr("Automatic"),
    ProxyType.HTTP to i18n.tr("HTTP"),
    ProxyType.SOCKS to i18n.tr("SOCKS"),
  )

  CollapsibleSection(
    title = i18n.tr("Proxy"),
    expanded = expanded,
    onClick = onClick
  ) {
    Column(
      modifier = columnModifier,
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      // DISABLED is not one of the selectable types, so fall back to system settings
      val proxyType = if (settings.proxy.type == ProxyType.DISABLED) ProxyType.SYSTEM else settings.proxy.type

      BooleanPreference(
        text = i18n.tr("Enabled"),
        value = settings.proxy.enabled,
        onChange = { newValue ->
          settingsManager.settings.update {
            // The toggle also writes the effective type, so a stored DISABLED becomes SYSTEM: type
            // DISABLED with enabled false, toggled on, gives type SYSTEM with enabled true.
            it.copy(proxy = it.proxy.copy(type = proxyType, enabled = newValue))
          }
        },
        modifier = if (settings.proxy.enabled) Modifier else Modifier.formField(FormFields.Proxy),
        toggleModifier = Modifier.testTag("proxyIsEnabledToggle")
      )

      // Options are shown only while the proxy is enabled; when the expand or shrink animation
      // ends, its value is passed to the section scope's ensureVisible.
      FadeInOut(
        settings.proxy.enabled,
        enter = DefaultVerticalExpandTransition,
        exit = DefaultVerticalShrinkTransition,
        onAnimationEnd = { this@CollapsibleSection.ensureVisible(it) }
      ) {
        proxyOptions(
          settings = settings,
          proxyType = proxyType,
          proxyTypeDescriptions = proxyTypeDescriptions,
          i18n = i18n,
          settingsManager = settingsManager,
          collapsibleSectionScope = this@CollapsibleSection,
          osIntegration = osIntegration
        )
      }
    }
  }
}
