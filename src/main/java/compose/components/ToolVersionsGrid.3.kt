package compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize

import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalToolManager
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trd
import com.jetbrains.toolbox.viewmodel.ToolVersionViewState

import compose.components.decorations.SecondaryText
import compose.components.decorations.hoverable
import compose.views.tools.components.InstallProgress

import jewel.Button
import jewel.body3
import jewel.unit

import kotlinx.coroutines.launch

import unnamed.APP_HORIZONTAL_PADDING
import unnamed.HOVER_BACKGROUND

@Composable
internal fun GridItem(
    toolVersion: ToolVersionViewState,
    actionWidth: Dp,
    onActionPositioned: (IntSize, String) -> Unit,
    onItemInstall: (FusEnums.UIGenerator) -> Unit = {}
) {
    val toolManager = LocalToolManager.current
    val language = LocalI18n.current
    val progress = toolVersion.progress
    val availableBuild = toolVersion.buildNumber
    // Recomputed whenever progress or isInstalled changes, so the Installed label shows only when
    // the version is installed and no install is running.
    var alreadyInstalled by remember(progress, toolVersion.isInstalled) { mutableStateOf(progress == null && toolVersion.isInstalled) }
    var hovered by remember { mutableStateOf(false) }
    val hoverableModifier = Modifier.hoverable(
        { hovered = true },
        { hovered = false }
    )
    val itemStyle = hoverableModifier
        .background(if (hovered) HOVER_BACKGROUND.current else Color.Transparent)
        .fillMaxWidth()
        .padding(vertical = 1.5.unit)

    Row(
        modifier = itemStyle,
    ) {
        // weight(1f) gives the version name the leftover width. The date, action and menu slots
        // keep their own widths.
        Row(
            modifier =
                Modifier.padding(end = 0.25.unit).weight(1f).padding(start = APP_HORIZONTAL_PADDING).alignByBaseline(),
            verticalAlignment = Alignment.Top
        ) {
            Column {
                // The default version is shown in semibold.
                Text(toolVersion.versionName, fontWeight = if (toolVersion.isDefault) FontWeight.SemiBold else FontWeight.Normal)
                Spacer(Modifier.height(0.75.unit))
                SecondaryText(availableBuild.value, style = MaterialTheme.typography.body3)
            }
        }

        // While progress is non-null, the release date and the action are replaced by the install
        // progress.
        if (progress == null) {
            // When released is null, no date column is drawn. Otherwise it is fixed at 14 units.
            toolVersion.released?.let {
                SecondaryText(
                    language.trd(it), modifier = Modifier.width(14.unit).alignByBaseline(),
                    style = MaterialTheme.typography.body3
                )
            }
            // The action slot is at least actionWidth wide, the same minimum as the Installed
            // label and the button, so the label and button start at the same width.
            Row(
                modifier = Modifier.widthIn(actionWidth).alignByBaseline(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                if (alreadyInstalled) {
                    Row(
                        modifier = Modifier.heightIn(3.unit).widthIn(actionWidth),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        SecondaryText(
                            language.trc(
                                "Label indicating the version is already installed",
                                "Installed"
                            ),
                            style = MaterialTheme.typography.body2
                        )
                    }
                } else {
                    // The Install click reports a mouse source to onItemInstall before it launches
                    // installTool in the toolManager scope.
                    val buttonText = language.tr("Install")
                    // The button reports its laid-out size and label through onActionPositioned,
                    // and widthIn makes actionWidth a minimum width.
                    Button(
                        text = buttonText,
                        onClick = {
                            onItemInstall(FusEnums.UIGenerator.MOUSE)
                            toolManager.launch { GridItemInstallTool(toolManager, toolVersion)(this) }
                        },
                        modifier = Modifier
                            .widthIn(actionWidth)
                            .onGloballyPositioned { onActionPositioned(it.size, buttonText) }
                            .testTag("button ${availableBuild}")
                    )
                }
            }
        } else {
            Row(
                modifier = Modifier.alignByBaseline(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // InstallProgress takes body2 from LocalTextStyle, matching the Installed label.
                CompositionLocalProvider(
                    LocalTextStyle provides MaterialTheme.typography.body2
                ) {
                    InstallProgress(progress)
                }
            }
        }
        // The menu slot has a fixed MORE_ICON_SIZE, so the menu sits in the same place on every
        // row.
        Row(
            modifier = Modifier
                .padding(
                    start = 0.25.unit,
                    end = APP_HORIZONTAL_PADDING
                )
                .size(MORE_ICON_SIZE),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            GridMenu(toolVersion)
        }
    }
}
