/*
 * Renders the Toolbox App card in settings, showing the build number, the app icon, a button that
 * opens the log files and an optional footer. One remembered hover flag is set and cleared by the
 * card's hoverable modifier and drives the fade of the copy button. OS integration, statistics and
 * translations come from composition locals. The footer appears only when an update with release
 * notes exists.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.layout.PaddingValues

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalStatisticsManager

import components.COPY_BUTTON_SIZE
import components.CopyToClipboardButton

import compose.components.WhatsNewInAppLink
import compose.components.decorations.FastFadeInOut
import compose.components.decorations.hoverable
import compose.components.decorations.SecondaryText
import compose.components.layout.Card
import compose.components.layout.defaultCardContentPadding

import jewel.Button
import jewel.Text
import jewel.getUnit


/**
 * updates only decides the footer, and contentPadding is passed to Card unchanged.
 */
@Composable
fun AppCard(
  updates: UpdateInfo,
  contentPadding: PaddingValues = defaultCardContentPadding,
) {
  val osIntegration = LocalOsIntegration.current
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current
  val coroutineScope = rememberCoroutineScope()
  // remember keeps the flag across recompositions, so hovering is not reset to false on every
  // redraw. It starts false, so the copy button stays hidden until the pointer first enters the
  // card.
  val isHovered = remember { mutableStateOf(false) }
  Card(
    name = { Text("Toolbox App") },
    header = {
      Row(
        modifier = Modifier
          .heightIn(min = COPY_BUTTON_SIZE),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // The row keeps a minimum height of COPY_BUTTON_SIZE, so the header height holds steady
        // while the button fades in. The shown and copied texts both read Build.buildNumber.value.
        SecondaryText(Build.buildNumber.value)
        Spacer(modifier = Modifier.width(getUnit(0.5)))
        // The copy button only shows while the card is hovered
        FastFadeInOut(
          visible = isHovered.value
        ) {
          CopyToClipboardButton(Build.buildNumber.value)
        }
      }
    },
    modifier = Modifier.hoverable({ isHovered.value = true }, { isHovered.value = false }),
    contentPadding = contentPadding,
    logo = {
      Image(
        painter = painterResource("toolbox.svg"),
        contentDescription = i18n.tr("{{appName}} icon", "appName" to "Toolbox App")
      )
    },
    buttons = {
      Button(
        i18n.tr("Show log files"),
        // Statistics are logged synchronously on click; opening the log runs in the composition's
        // scope, so it is cancelled if the card leaves the composition.
        LogSelfSettingsAndOpenLog(statisticsManager, coroutineScope, osIntegration)
      )
    },
    footer = if (!updates.updateAvailable || updates.whats_new == null) {
      // If updateAvailable is true but whats_new is null, the footer is still null.
      null
    } else {
      { WhatsNewInAppLink(updates) }
    }
  )
}
