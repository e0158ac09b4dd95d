/*
 * Renders the maximum heap size row: a label, a numeric input and an "MB" suffix. Each edit is
 * stored in the shared input state. If the validity state allows it, the edit is also written back
 * to the tool's settings through the application manager. The caller owns both states, so it
 * controls how validity is worked out from the text.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.IntelliJModel
import jewel.Input
import jewel.Label
import jewel.getUnit
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n

@Suppress("FunctionName")
class HeapSizeField(
    private val i18n: I18n,
    private val defaultXmx: Long,
    private val inputValueState: MutableState<String>,
    private val isValidXmxState: State<Boolean>,
    private val applicationManager: ApplicationManager,
    private val tool: ApplicationManagerModelLocalEntryModel,
    private val intellijSettings: IntelliJModel,
) {
    /**
     * Declared as a RowScope extension so the nested Row can be placed by the caller's row. It
     * also lets the children use alignByBaseline.
     */
    @Composable
    fun RowScope.invoke() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Label(
                text = i18n.tr("Maximum heap size"),
                modifier = Modifier
                    .alignByBaseline()
            )
            Spacer(
                modifier = Modifier
                    .width(1.getUnit())
            )
            // The hint shows the default heap size, so an empty field still tells the user which
            // value applies.
            Input(
                value = inputValueState.value,
                onValueChanged = {
                    inputValueState.value = it
                    if (isValidXmxState.value) {
                        // an empty input falls back to the default heap size
                        val maxXmxValue = if (inputValueState.value.isEmpty()) {
                            // For example, with defaultXmx 750, clearing the field saves an xmx of
                            // "750m".
                            defaultXmx.toString()
                        } else {
                            // Typing "2048" saves an xmx of "2048m", because the value is treated
                            // as megabytes.
                            inputValueState.value
                        }
                        // The apply call runs in the application manager's coroutine scope, so the
                        // edit callback returns at once. Rapid typing can start several
                        // overlapping applies.
                        applicationManager.launch {
                            // Only the xmx field changes. The other IntelliJ settings come from
                            // the intellijSettings passed in, not from
                            // tool.settingsModel.intellij.
                            applicationManager.applySettingsModel(
                                tool.feedItem.applicationType,
                                tool.channelId,
                                tool.settingsModel.copy(
                                    intellij = intellijSettings.copy(
                                        xmx = maxXmxValue + "m",
                                    )
                                )
                            )
                        }
                    }
                },
                showError = !isValidXmxState.value,
                modifier = Modifier
                    .alignByBaseline()
                    .width(7.getUnit())
                    .testTag("heapSize"),
                hint = defaultXmx.toString(),
            )
            Spacer(
                modifier = Modifier.width(1.getUnit())
            )
            Text(
                text = i18n.tr("MB"),
                modifier = Modifier.alignByBaseline()
            )
        }
    }
}
