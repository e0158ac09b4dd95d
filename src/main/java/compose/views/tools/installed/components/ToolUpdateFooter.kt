/*
 * Shows a pending update's version with Skip and Update buttons. Both buttons are disabled while
 * the tool reports progress, and Update also follows isEnabled. Each click goes to a function
 * object that combines the application manager, the caller's callback and the model.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.feed.logic.versionAndBuild
import compose.components.decorations.SecondaryText
import jewel.Button
import jewel.unit

/**
 * Footer of an installed tool's pages while an update is pending: the update's version with
 * "Skip" (left) and "Update" (right) buttons. The callbacks run before the action starts.
 */
@Composable
fun ToolUpdateFooter(
    model: ApplicationManagerModelLocalEntryModel,
    isEnabled: Boolean = true,
    onLeftClick: () -> Unit = ToolUpdateFooterDefaultOnSkipping,
    onRightClick: () -> Unit = ToolUpdateFooterDefaultOnUpdating,
) {
    // With no default update, the footer renders nothing.
    val update = model.defaultUpdate ?: return
    val applicationManager = LocalApplicationManager.current
    val i18n = LocalI18n.current
    // Null progress means no operation is running on the tool.
    val idle = model.progress == null
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight gives the text all the spare width, which pushes the buttons to the right
        // edge.
        SecondaryText(i18n.tr("Update to {{version}}", "version" to update.versionAndBuild), Modifier.weight(1f))
        Button(i18n.tr("Skip"), ToolUpdateFooterSkipClick(applicationManager, onLeftClick, model), enabled = idle, secondary = true)
        Spacer(Modifier.width(1.unit))
        Button(i18n.tr("Update"), ToolUpdateFooterUpdateClick(applicationManager, onRightClick, model), enabled = idle && isEnabled, primary = true)
    }
}
