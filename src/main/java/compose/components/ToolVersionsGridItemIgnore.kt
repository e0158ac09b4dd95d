package compose.components

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator

// Default callback that ignores both arguments
internal val ToolVersionsGridItemIgnore: (RemoteFeedItem, UIGenerator) -> Unit = { _, _ -> Unit }
