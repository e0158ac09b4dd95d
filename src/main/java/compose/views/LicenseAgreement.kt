/*
 * Shows a tool's license agreement as HTML, with a footer where the user must tick a checkbox
 * before the install button is enabled. Accepting starts a coroutine on the application manager
 * that records acceptance and then installs the item's application type and build. Cancel and the
 * back hotkey both decline the agreement. When the item has no license agreement, none of these
 * three actions does anything.
 */
package compose.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ToolAndItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import components.layout.ViewBody
import components.layout.ViewFooter
import compose.jewel.HotkeyEffect
import compose.jewel.SimpleHtmlView
import compose.navigation.NavigateBack
import jewel.Button
import jewel.Checkbox
import jewel.unit
import kotlinx.coroutines.launch
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.APP_VERTICAL_PADDING

@Composable
fun LicenseAgreement(toolAndItem: ToolAndItem) {
    val applicationManager = LocalApplicationManager.current
    val i18n = LocalI18n.current
    val licenseAgreement = toolAndItem.item.licenseAgreement

    // Navigating back declines the agreement
    HotkeyEffect(NavigateBack) {
        licenseAgreement?.let { applicationManager.declineLicenseAgreement(it) }
    }

    Column {
        // weight(1f) gives the scrollable body all the height the footer doesn't need, so the
        // footer stays pinned at the bottom.
        ViewBody(
            contentPadding = PaddingValues(horizontal = APP_HORIZONTAL_PADDING, vertical = 0.dp),
            modifier = Modifier.weight(1f)
        ) {
            // With no agreement, the view still renders and passes empty markup.
            val fullHtml = licenseAgreement?.fullHtml ?: ""
            SimpleHtmlView(
                markup = fullHtml, modifier = Modifier.padding(top = APP_VERTICAL_PADDING)
            )
        }
        ViewFooter(
            modifier = Modifier.padding(
                PaddingValues(
                    start = APP_HORIZONTAL_PADDING,
                    top = APP_VERTICAL_PADDING,
                    end = 0.dp,
                    bottom = APP_VERTICAL_PADDING
                )
            )
        ) {
            Column {
                // The checkbox state is remembered only while this view stays in composition, so
                // it starts unchecked each time the view is shown again.
                var agree by remember { mutableStateOf(false) }
                Checkbox(i18n.tr("I have read and agree with these terms and conditions"),
                    checked = agree,
                    onCheckedChange = { agree = it },
                    modifier = Modifier.fillMaxWidth())
                Spacer(modifier = Modifier.height(2.unit))
                Row {
                    // The button is enabled only while agree is true, and being the default button
                    // it is also the one triggered by the default action.
                    Button(
                        i18n.tr(
                            "Install {{toolName}}",
                            "toolName" to toolAndItem.tool.name
                        ), onClick = {
                            licenseAgreement?.let {
                                applicationManager.launch {
                                    // Both calls run in order in one coroutine, so installation
                                    // starts only after acceptLicenseAgreement returns.
                                    applicationManager.acceptLicenseAgreement(it)
                                    applicationManager.installApplication(toolAndItem.item.applicationType, toolAndItem.item.build)
                                }
                            }
                        }, enabled = agree, isDefault = true
                    )
                    Spacer(modifier = Modifier.size(1.unit))
                    // The Cancel button does the same as the back hotkey above.
                    Button(i18n.tr("Cancel"), {
                        licenseAgreement?.let { applicationManager.declineLicenseAgreement(it) }
                    })
                }
            }
        }
    }
}
