package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.fus.FusEnums

// Lays out one grid item per available version of a tool.
@Composable
fun ToolVersionsGrid(
    tool: ApplicationManagerModelRemoteEntryModel, // tool whose versions are displayed
    onItemInstall: (RemoteFeedItem, FusEnums.UIGenerator) -> Unit = { _, _ -> } // called with the version and its UI generator
) {


    val applicationManager = LocalApplicationManager.current
    val density = LocalDensity.current.density


    val state by applicationManager.state.collectAsState()
    // A plain map, not state, so recording a width does not itself recompose; only a change to
    // actionWidth does. The first size reported per button id is kept.
    val mapOfActionWidths = remember { mutableMapOf<String, Int>() }
    // Stays Unspecified until a button reports its size.
    var actionWidth by remember { mutableStateOf(Dp.Unspecified) }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        tool.versions.forEach { remoteFeedItem ->
            val localEntry = state.matchLocalEntry(
                tool,
                remoteFeedItem.build
            )

            // Each action button reports its size once; all items use the widest one.
            GridItem(remoteFeedItem, tool, localEntry, actionWidth, { size: IntSize, buttonId: String ->
                if (!mapOfActionWidths.containsKey(buttonId)) {
                    // Pixels become dp and are truncated: 270 px at density 2.0 gives 135.
                    mapOfActionWidths[buttonId] = (size.width / density).toInt()
                    // Takes the widest width reported so far, so items can only get wider.
                    actionWidth =
                        mapOfActionWidths.values.maxOrNull()?.let { Dp(it.toFloat()) }
                            ?: Dp.Unspecified
                }
            }) { uiGenerator ->
                onItemInstall(remoteFeedItem, uiGenerator)
            }
        }
    }
}
