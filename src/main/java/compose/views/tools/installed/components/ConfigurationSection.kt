/*
 * Builds the installed tool's collapsible configuration section and parses JVM heap sizes.
 * Expanding the section logs a statistics event. The heap-size field keeps the raw text in state
 * and derives invalid, out-of-range and valid flags from it in a chain; those flags choose the
 * content shown under the field. Resetting goes through a confirmation dialog whose visibility is
 * a boolean state handed to the reset row and to the dialog's handlers.
 */
package compose.views.tools.installed.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums

import compose.components.Dialog
import compose.components.form.CollapsibleSection
import compose.components.form.Field

/**
 * The tool's "Configuration" section: shell script name and, for IntelliJ-based tools, maximum heap
 * size, JVM options and resetting all settings.
 */
@Composable
internal fun ConfigurationSection(tool: ApplicationManagerModelLocalEntryModel) {
    val applicationManager = LocalApplicationManager.current
    val statisticsManager = LocalStatisticsManager.current
    val osIntegration = LocalOsIntegration.current
    val i18n = LocalI18n.current

    CollapsibleSection(i18n.tr("Configuration"), onClick = {
        statisticsManager.logger.logVararg(
            Fus.Counters.UI.toolSettings,
            ExpandConfigurationSectionSettings(FusEnums.UIGenerator.MOUSE)
        )
    }) {
        ShellScriptNameField(tool)

        // The heap size, JVM options and reset rows appear only when the tool has IntelliJ
        // settings.
        val intellij = tool.settingsModel.intellij
        if (intellij != null) {
            // An unreadable or missing default becomes 0, and that is the value the range check
            // and the hint receive.
            val defaultXmx = xmxMegabytes(intellij.defaultXmx) ?: 0L
            // Keyed on the stored value, so the typed text is replaced whenever the saved heap
            // size changes. A readable value shows in megabytes ("2g" appears as "2048"), an
            // unreadable one shows as stored, and none shows as an empty field.
            val inputValueState = remember(intellij.xmx) {
                mutableStateOf(intellij.xmx?.let { xmxMegabytes(it)?.toString() ?: it }.orEmpty())
            }
            // Each step of the chain is remembered against its inputs, so it is rebuilt only when
            // the text state or the default changes.
            val isInvalidXmx = remember(inputValueState) { derivedStateOf { IsInvalidXmxPredicate(inputValueState) } }
            val isOutOfRangeXmx = remember(inputValueState, defaultXmx) {
                derivedStateOf { IsOutOfRangeXmxPredicate(inputValueState, defaultXmx) }
            }
            val isValidXmx = remember(isInvalidXmx, isOutOfRangeXmx) {
                derivedStateOf { IsValidXmxPredicate(isInvalidXmx, isOutOfRangeXmx) }
            }
            // The description slot shows the hint or the error, chosen from the three flags.
            Field(description = { XmxValidationContent(isValidXmx, i18n, defaultXmx, isInvalidXmx, isOutOfRangeXmx) }) {
                with(HeapSizeField(i18n, defaultXmx, inputValueState, isValidXmx, applicationManager, tool, intellij)) {
                    invoke()
                }
            }
            Field { EditJvmOptionsLink(i18n, statisticsManager, applicationManager, tool, osIntegration)(this) }

            val resetAllSettingsDialogState = remember { mutableStateOf(false) }
            Field { ResetAllSettingsContent(i18n, resetAllSettingsDialogState)(this) }
            // The dialog is composed only while the flag is true.
            if (resetAllSettingsDialogState.value) Dialog(
                text = i18n.tr("Reset all settings of {{appName}}?", "appName" to tool.feedItem.name),
                primaryButton = i18n.tr("Reset"),
                onPrimaryAction = { ResetAllSettingsClick(applicationManager, tool, resetAllSettingsDialogState)() },
                dismissButton = i18n.tr("Cancel"),
                onDismissAction = { ResetAllSettingsDialogClose(resetAllSettingsDialogState)() },
            )
        }
    }
}

/** A JVM memory size such as "750m", "2g" or "2048k" in megabytes; null when it can't be read. */
internal fun xmxMegabytes(xmx: String): Long? {
    // Trimmed and lower-cased, so " 2G " reads as "2g".
    val value = xmx.trim().lowercase()
    // All trailing k, m and g letters are stripped and the rest must be a whole number. An empty
    // or blank string, or a bare "m", returns null here, before last() is reached.
    val number = value.trimEnd('k', 'm', 'g').toLongOrNull() ?: return null
    // The last character picks the unit, and with no suffix the number counts as bytes: "750m"
    // gives 750, "2g" gives 2048, "2048k" gives 2, "1048576" gives 1. Values in k or bytes below
    // one megabyte round down to 0.
    return when (value.last()) {
        'g' -> number * 1024
        'm' -> number
        'k' -> number / 1024
        else -> number / (1024 * 1024)
    }
}
