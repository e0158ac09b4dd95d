package compose.components

import com.jetbrains.toolbox.fus.FusEnums.UIGenerator

// Default callback that ignores the generator
internal val GridItemGeneratorNoOp2: (UIGenerator) -> Unit = { Unit }
