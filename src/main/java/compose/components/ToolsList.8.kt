/*
 * Builds two row pieces for tool lists, with strings from LocalI18n. AvailableToolMenu offers a
 * two-item dropdown whose keys both open the AvailableTool screen for the entry's application type
 * and name, differing only in which tab starts selected. ChildTool draws a clickable small row
 * with the tool's icon at the end. A click first flags an "opening…" subtitle and then runs the
 * caller's launch callback.
 */
package compose.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.demo.LocalI18n
import compose.components.decorations.rememberResettableState
import compose.components.layout.ItemMenu
import compose.components.layout.ItemSize
import compose.components.layout.ItemTitle
import compose.components.layout.SmallItem
import compose.navigation.Navigator
import compose.views.tools.available.ToolOverviewTabs
import jewel.DropdownItem
import jewel.ImageFromDataUrl
import name.kropp.kotlinx.gettext.I18n
import navigation.LocalNavigator
import navigation.Screen

@Composable
fun AvailableToolMenu(entry: ApplicationManagerModelRemoteEntryModel) {
    val navigator: Navigator = LocalNavigator.current
    val i18n: I18n = LocalI18n.current
    val toolName = entry.feedItem.name
    val menuLabel = i18n.tr("Tool actions")
    // Each item's second argument is the key handed back to the selection lambda. These keys must
    // match the when branches below, since an unmatched key falls through and does nothing.
    val dropdownItems = listOf(
        DropdownItem(i18n.tr("About {{toolName}}", Pair("toolName", toolName)), "about"),
        DropdownItem(i18n.tr("Available versions"), "available-versions")
    )
    // "about" opens the Overview tab and "available-versions" opens the Versions tab, both on the
    // same AvailableTool screen.
    ItemMenu(menuLabel, dropdownItems, { key ->
         when (key) {
             "available-versions" -> navigator.navigate(Screen.AvailableTool(entry.feedItem.applicationType, toolName, ToolOverviewTabs.Versions))
             "about" -> navigator.navigate(Screen.AvailableTool(entry.feedItem.applicationType, toolName, ToolOverviewTabs.Overview))
         }
    }, Modifier.testTag("availableToolMenu"))
}


@Composable
fun ChildTool(openItem: ToolOpenItem, onLaunch: () -> Unit) {
    val toolName = openItem.feedItem.name

    // If we have just opened the tool show "opening..." for a while
    var openingState by rememberResettableState(false, 3000L)

    // onClick sets openingState before calling onLaunch, so the next recomposition shows the
    // subtitle. The end slot right-aligns the icon in a box as wide as ItemSize.L.iconSize.
    SmallItem(
        title = {
            val i18n: I18n = LocalI18n.current
            ItemTitle(toolName, subtitle = if (openingState) i18n.tr("opening…") else null)
        },
        onClick = {
            openingState = true
            onLaunch()
        },
        end = {
            Box(modifier = Modifier.width(ItemSize.L.iconSize), contentAlignment = Alignment.CenterEnd) {
                // The icon is sized with the value SmallItem passes into the end lambda.
                ImageFromDataUrl(
                    openItem.feedItem.icon, contentDescription = "$toolName icon", modifier = Modifier.size(it)
                )
            }

        },
    )
}
