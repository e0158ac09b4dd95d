package compose.components

import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.viewmodel.ToolVersionViewState

// Default callback that ignores both arguments
internal val ToolVersionsGridStateIgnore: (ToolVersionViewState, UIGenerator) -> Unit = { _, _ -> Unit }
