/*
 * Shows release notes in the shared View layout, in two forms. WhatsNewInLatestApp collects the
 * update manager's status as Compose state, so each status change recomposes it: while an update
 * runs it shows a loader, otherwise an Update button that logs a usage event and then starts the
 * update. The notes appear only when the status carries them. WhatsNewInCurrentApp shows the notes
 * it is given, with no update controls.
 */
package compose.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalUpdateManager
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import components.layout.View
import compose.components.Loader
import compose.components.WhatsNew as WhatsNewComponent
import jewel.Button
import jewel.getUnit
import kotlinx.coroutines.launch

@Composable
fun WhatsNewInLatestApp() {
    val updateManager = LocalUpdateManager.current
    val statistics = LocalStatisticsManager.current
    val updateInfo by updateManager.status.collectAsState()

    // True while an update runs even if updateAvailable is false, so View still gets the update
    // area during the update.
    View(
        updateAvailable = updateInfo.updateAvailable || updateInfo.updateRunning,
        description =  {
            val i18n = LocalI18n.current
            if(updateInfo.updateRunning) {
                Row(modifier = Modifier.heightIn(min = 3.getUnit()), verticalAlignment = Alignment.CenterVertically) {
                    Loader(i18n.tr("Updating…"))
                }
            } else {
                Button(i18n.tr("Update"), onClick = {
                    statistics.logger.logVararg(Fus.Counters.UI.whatsNew) {
                        action = FusEnums.UIAction.UPDATE
                        generator = FusEnums.UIGenerator.MOUSE
                        withSelf(updateInfo.version)
                        source = FusEnums.UISource.TOOLBOX_SETTINGS
                    }
                    updateManager.launch {
                        updateManager.update(false)
                    }
                }, enabled = !updateInfo.updateRunning, primary = true)
            }

        },
        whatsnew =  {
            updateInfo.whats_new?.let { whatsNew ->
                WhatsNewComponent(whatsNew)
            }
        }
    )
}

@Composable
fun WhatsNewInCurrentApp(whatsNew: WhatsNew) {
    View(
        whatsnew = {
            WhatsNewComponent(whatsNew)
        }
    )
}
