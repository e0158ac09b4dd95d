/*
 * Shows a dropdown of actions for one available tool and turns each pick into a navigation step.
 * Labels are translated, and each menu entry carries a string key. The selection callback matches
 * on that key to decide which tab the tool's overview screen opens on.
 */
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
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.viewmodel.AvailableToolViewState
import compose.components.layout.ItemMenu
import compose.views.tools.available.ToolOverviewTabs
import jewel.DropdownItem
import navigation.LocalNavigator
import navigation.Screen

@Composable
fun AvailableToolMenu(availableTool: AvailableToolViewState) {
    // The navigator and translator are read from composition locals when this composable runs.
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    // Each item pairs a translated label with the key the callback matches on. A key changed here
    // but not in the when below makes that entry do nothing, since the when has no else branch.
    val menuItems = listOf(
        DropdownItem(i18n.tr("About {{toolName}}", "toolName" to availableTool.name), "about"),
        DropdownItem(i18n.tr("Available versions"), "available-versions")
    )

    // The test tag lets UI tests find this menu.
    ItemMenu(
        i18n.tr("Tool actions"),
        menuItems,
        { value ->
            // Each menu entry opens the tool's overview screen on the matching tab
            when (value) {
                "available-versions" -> navigator.navigate(
                    Screen.NewAvailableTool(availableTool.toolId, availableTool.name, ToolOverviewTabs.Versions)
                )
                "about" -> navigator.navigate(
                    Screen.NewAvailableTool(availableTool.toolId, availableTool.name, ToolOverviewTabs.Overview)
                )
            }
        },
        Modifier.testTag("availableToolMenu")
    )
}
