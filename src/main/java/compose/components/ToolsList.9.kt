package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.demo.LocalI18n
import name.kropp.kotlinx.gettext.I18n

// Message shown when no tools are available, centred in a column above the tab bar.
@Composable
internal fun NoToolsMessage() {
    val i18n : I18n = LocalI18n.current
    // Bottom padding of DefaultTabHeight shifts the centre up so the message sits in the middle of
    // the area left visible above the tab bar, not the whole screen.
    Column(Modifier.fillMaxSize()
        .padding(bottom = DefaultTabHeight),
           verticalArrangement = Arrangement.Center,
           horizontalAlignment = Alignment.CenterHorizontally) {
        // The literal is the gettext lookup key; changing its wording breaks existing
        // translations.
        Text(i18n.tr("No tools found"), style = MaterialTheme.typography.subtitle1)
    }
}
