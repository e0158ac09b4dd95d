package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.demo.LocalFeedjetManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.feed.RemoteFeedItem
import jewel.Button
import jewel.unit
import kotlinx.coroutines.launch

/** Asks whether to install the tool that a jetbrains:// link offered. */
@Composable
fun ProposeInstall(feedItem: RemoteFeedItem) {
    val i18n = LocalI18n.current
    val feedjetManager = LocalFeedjetManager.current
    Column(Modifier.fillMaxSize().padding(3.unit), verticalArrangement = Arrangement.spacedBy(2.unit)) {
        Text(i18n.tr("Install {{name}}?", "name" to feedItem.name), style = MaterialTheme.typography.h6)
        if (feedItem.description.isNotEmpty()) Text(feedItem.description)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(1.unit, Alignment.End)) {
            Button(i18n.tr("Cancel"), { feedjetManager.cancel() }, secondary = true)
            Button(i18n.tr("Install"), { feedjetManager.launch { feedjetManager.installFeedjet(feedItem) } }, primary = true)
        }
    }
}
