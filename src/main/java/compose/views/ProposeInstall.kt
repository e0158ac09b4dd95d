/*
 * Shows a centred install prompt for a feed item: its icon, its name with version, its description
 * and the Install and Cancel buttons. Both choices go through the feedjet manager: the install
 * runs as a coroutine in the manager's own scope, while Cancel and the back hotkey call its
 * cancel.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.demo.LocalFeedjetManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.logic.getPresentableFullNameAndVersion
import components.layout.defaultViewContentPaddings
import compose.jewel.HotkeyEffect
import compose.navigation.NavigateBack
import jewel.Button
import jewel.ImageFromDataUrl
import jewel.Label
import jewel.unit
import kotlinx.coroutines.launch

/**
 * Asks whether to install the tool that a feedjet link offers; Install hands it to the feedjet
 * manager, Cancel or Esc drops it.
 */
@Composable
fun ProposeInstall(feedItem: RemoteFeedItem) {
    val feedjetManager = LocalFeedjetManager.current
    val i18n = LocalI18n.current

    // While this screen is composed, the NavigateBack hotkey calls the manager's cancel, the same
    // as the Cancel button.
    HotkeyEffect(NavigateBack) {
        feedjetManager.cancel()
    }
    // spacedBy with CenterVertically keeps the children 1 unit apart and centres the whole group
    // in the screen's height.
    Column(
        Modifier.fillMaxSize().padding(defaultViewContentPaddings),
        verticalArrangement = Arrangement.spacedBy(1.unit, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is loaded from a data URL, drawn 8 units square, with an empty content
        // description.
        ImageFromDataUrl(feedItem.icon, "", Modifier.size(8.unit))
        Text(
            i18n.tr("Install {{toolName}}?", "toolName" to feedItem.getPresentableFullNameAndVersion()),
            style = MaterialTheme.typography.h1,
        )
        Label(feedItem.description)
        Spacer(Modifier.size(1.unit))
        Row {
            // launch is called on the manager, which is a coroutine scope, so the install runs in
            // the manager's scope and is not tied to this composition. Install is the default
            // button.
            Button(i18n.tr("Install"), onClick = {
                feedjetManager.launch { feedjetManager.installFeedjet(feedItem) }
            }, isDefault = true)
            Spacer(Modifier.width(1.unit))
            Button(i18n.tr("Cancel"), onClick = { feedjetManager.cancel() })
        }
    }
}
