/*
 * Renders one manually installed tool as a Tool frame, reading its name, progress, update and
 * uninstall flags from the entry model and taking the application manager and translations from
 * composition locals. When onLaunch is given, the click handler sets an opening flag before
 * launching, and ToolDescription reads that flag. The action slot shows at most one button, and
 * only while progress is null.
 */
package compose.components

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import compose.components.decorations.rememberResettableState
import jewel.Button
import jewel.getUnit

// Lays out a manually installed tool: its description, its update, uninstall and
// menu controls, inside the shared tool frame.
@Composable
fun ManuallyInstalledTool(
  entry: ApplicationManagerModelLocalEntryModel,
  onUninstalling: (ToolUninstallInfo) -> Unit,
  onLaunch: (() -> Unit)?
) {
  val itemName = entry.feedItem.name
  val progress = entry.progress
  val update = entry.defaultUpdate
  val isInstalled = entry.isInstalled
  val promoteUninstall = entry.promoteUninstall

  val applicationManager = LocalApplicationManager.current
  val i18n = LocalI18n.current

  // Marks the tool as opening for a short while after launch.
  val opening = rememberResettableState(false, 3000L)

  Tool(itemName,
       entry.feedItem.icon,
       titleDescription = translateVendor(entry.feedItem.vendor),
       onClick = onLaunch?.let {
         // Keying remember on opening and onLaunch keeps one lambda instance across recompositions
         // until either changes, so Tool is not handed a new onClick each time.
         remember(opening, onLaunch) {
           {
             opening.value = true
             onLaunch()
           }
         }
       },
       description = { ToolDescription(entry, opening.value) },
       action = {
         if (progress == null) {
           // An update wins over uninstall: the Uninstall button appears only when defaultUpdate
           // is null and promoteUninstall is true.
           if (update != null) {
             UpdateButton(update,
                          ToolUpdateAction(applicationManager, entry),
                          modifier = Modifier.padding(end = getUnit(0.5)))
           } else if (promoteUninstall) {
             Button(i18n.tr("Uninstall…"),
                    onClick = ToolUninstallAction(onUninstalling, entry),
                    modifier = Modifier.padding(end = getUnit(0.5)),
                    isDefault = true)
           }
         }

         if (isInstalled) {
           // The menu depends only on isInstalled, so it also shows while progress is running.
           ManuallyInstalledToolMenu(entry, onUninstalling)
         }
       })
}
