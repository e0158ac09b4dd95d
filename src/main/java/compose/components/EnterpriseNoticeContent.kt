/*
 * Shows a one-line install status that depends on whether a machine configuration is present. With
 * a configuration it shows a warning icon and a translated notice naming the configuration's
 * company. Without one it shows a plain translated label.
 */
package compose.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.tbe.config.machine.TbeMachineConfig

import jewel.Icon
import jewel.unit
import jewel.icons.Icon as IconData
import jewel.icons.icon.Warning

import name.kropp.kotlinx.gettext.I18n

import unnamed.WARNING_TEXT_COLOR

@Composable
internal fun EnterpriseNoticeContent(
    i18n: I18n,

    enterpriseConfig: State<TbeMachineConfig?>,
) {
    // Reading value here subscribes this composable to the State, so the notice switches when the
    // configuration appears or disappears.
    if (enterpriseConfig.value != null) {
        Row(
            verticalAlignment = Alignment.Top,
        ) {
            Icon(IconData.Warning, size = 2.unit, tint = WARNING_TEXT_COLOR.current)
            Spacer(Modifier.width(0.5.unit))
            // The State is read again here rather than captured in a local, so a safe call and
            // fallback are still needed for the nullable type.
            Text(i18n.tr("Not managed by {{organizationName}}", "organizationName" to (enterpriseConfig.value?.companyName ?: "")))
        }
    } else {
        Text(i18n.tr("Manually Installed"))
    }
}
