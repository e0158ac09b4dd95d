/*
 * Renders a top-aligned column of GridItem rows, one per tool version, and gives their action
 * buttons one shared width. Each row reports its measured button size, and the grid stores the
 * largest recorded width in state, which makes the rows recompose with that width.
 */
package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.viewmodel.ToolVersionViewState

@Composable
fun ToolVersionsGrid(toolVersions: List<ToolVersionViewState>, onItemInstall: (toolVersionViewState: ToolVersionViewState, generator: FusEnums.UIGenerator) -> Unit = { _, _ -> }) {
  val applicationManager = LocalApplicationManager.current
  val density = LocalDensity.current.density
  applicationManager.state.collectAsState()

  // Widest measured action button per button id, shared so all rows align
  val mapOfActionWidths = remember { mutableMapOf<String, Int>() }
  // Stays Unspecified until the first action button reports its size.
  var actionWidth by remember { mutableStateOf(Dp.Unspecified) }

  Column(
    modifier = Modifier.fillMaxSize(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    toolVersions.forEach { item ->
      GridItem(
        toolVersion = item,
        actionWidth = actionWidth,
        onActionPositioned = { size, id ->
          if (!mapOfActionWidths.containsKey(id)) {
            // Converts pixels to dp and truncates, e.g. 241 px at density 2.0 gives 120; only the
            // first report per id is kept, so later size changes are ignored.
            mapOfActionWidths[id] = (size.width / density).toInt()
            actionWidth = mapOfActionWidths.values.maxOrNull()?.dp ?: Dp.Unspecified
          }
        },
        onItemInstall = remember(onItemInstall, item) { { onItemInstall(item, it) } },
      )
    }
  }
}
