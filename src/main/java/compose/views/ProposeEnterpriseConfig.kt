/*
 * Shows a suggested enterprise machine configuration as one screen and lets the user accept it by
 * logging in or turn it down. The screen shows a heading, the company logo and name, the server
 * link with an optional certificate tooltip, and a data-collection notice. The back hotkey and the
 * Reject button both close the invitation through invitationManager.done(). Log in launches a
 * coroutine on the config manager that runs the acceptance flow with the account read at the last
 * composition. Within this function, the only state kept across recompositions is the tooltip's
 * expanded flag and the active account collected from its flow.
 */
package compose.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.demo.LocalEnterpriseInvitationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.feed.DataUrl

import components.layout.ViewTopSpacer
import components.layout.defaultViewContentPaddings

import compose.components.Link
import compose.components.TaggedText
import compose.components.form.ContextHelp
import compose.components.layout.VerticalZebra
import compose.jewel.HotkeyEffect
import compose.navigation.NavigateBack
import jewel.Button
import jewel.ImageFromDataUrl
import jewel.unit
import jewel.icons.Icon
import jewel.icons.icon.Lock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reads every dependency from composition locals, so it must be composed inside providers for all
 * six of them.
 */
@Composable
fun ProposeEnterpriseConfig(machineConfig: ToolboxEnterpriseMachineConfigSuggestion) {
    val configManager = LocalEnterpriseConfigManager.current
    val invitationManager = LocalEnterpriseInvitationManager.current
    val accountManager = LocalAccountManager.current
    val i18n = LocalI18n.current
    val layoutDirection = LocalLayoutDirection.current
    val osIntegration = LocalOsIntegration.current

    val enterprise = accountManager.enterprise
    // collectAsState makes a change of the active account trigger a recomposition, and .value is
    // read at composition time.
    val activeAccount = enterprise.activeAccount.collectAsState().value
    // Going back closes the invitation exactly as Reject does, without accepting the config or
    // touching the account.
    HotkeyEffect(NavigateBack) {
        invitationManager.done()
    }
    // Start and end padding are resolved against the layout direction, so they swap under
    // right-to-left. The top padding is forced to zero, and ViewTopSpacer is drawn first instead.
    Column(
        Modifier.fillMaxSize().padding(start = defaultViewContentPaddings.calculateStartPadding(layoutDirection), end = defaultViewContentPaddings.calculateEndPadding(layoutDirection), bottom = defaultViewContentPaddings.calculateBottomPadding(), top = 0.unit),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        ) {
        ViewTopSpacer(MaterialTheme.colors.background)
        // Centers the content vertically with a one-unit gap between children.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(1.unit, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        )
        {
            Text(
                text = i18n.tr("Welcome to Toolbox Enterprise"),
                style = MaterialTheme.typography.h1
            )
            // The logo is null when the config has no companyLogoUrl, and the empty string is the
            // image's content description.
            val logoDataUrl = machineConfig.config.companyLogoUrl?.let { DataUrl(it) }
            ImageFromDataUrl(logoDataUrl,
                "",
                modifier = Modifier.size(16.unit))
            // The company name fills the placeholder, and the [b] tag renders it in bold.
            TaggedText(i18n.tr("You are joining [b]{{companyName}}[/b]",
                "companyName" to machineConfig.config.companyName))
            Row(verticalAlignment = Alignment.Bottom) {
                // The lock icon and its tooltip appear only when the trust store has at least one
                // entry. Otherwise the row holds just the spacer and the link.
                if (machineConfig.config.httpsTrustStore.any()) {
                    // Because the state is remembered inside the branch, it is dropped when the
                    // branch leaves composition, and the tooltip then starts collapsed again.
                    var expandedState by remember { mutableStateOf(false) }
                    ContextHelp(
                        expanded = expandedState,
                        onOpenRequest = { expandedState = true },
                        onDismissRequest = { expandedState = false },
                        tooltip = {
                            VerticalZebra(step = 1.unit) {
                                // The helper returns a function of the zebra's receiver scope,
                                // which is invoked here with this.
                                ProposeEnterpriseConfigCertificateList(machineConfig = machineConfig, i18n = i18n)(this)
                            }
                        },
                        modifier = Modifier.width(396.dp),
                    ) {
                        jewel.Icon(
                            Icon.Lock,
                            contentDescription = i18n.tr("Certificate info"),
                            size = 2.unit,
                            modifier = Modifier
                                .pointerHoverIcon(PointerIcon.Hand)
                                .clickable {
                                    // Clicking the icon toggles the tooltip, while ContextHelp's
                                    // own callbacks set the flag explicitly.
                                    expandedState = !expandedState
                                },
                        )
                    }
                }
                Spacer(Modifier.width(0.5.unit))

                Link(url = machineConfig.config.tbeServerUrl, text = machineConfig.config.tbeServerUrl, external = true)
            }

            // Renders the notice in the smaller body2 style.
            CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                // The link target is the server URL followed by /transparency/ide_details, with
                // "view details" as its text. Clicks go to the handler built from osIntegration.
                TaggedText(i18n.tr(
                    "Tools and settings will be managed by the organization. Anonymous usage data and error reports are collected: [url]{{serverURL}}/transparency/ide_details|view details[/url]",
                    "serverURL" to machineConfig.config.tbeServerUrl,
                ), modifier = Modifier.padding(vertical = 2.unit), onLinkClick = ProposeEnterpriseConfigOpenUrl(osIntegration))
            }

            Button(i18n.tr("Log in"), onClick = {
                (configManager as CoroutineScope).launch {
                    // activeAccount is the value captured at the last recomposition, not re-read
                    // when the button is clicked: that account is logged out, the config is
                    // accepted, the invitation closed, and the login started against the new config.
                    ProposeEnterpriseConfigAcceptInvitation(activeAccount, enterprise, configManager, machineConfig, invitationManager)(this)
                }
            }, accentedButton = true)
            // Reject only closes the invitation. The config is not accepted and the active account
            // stays logged in.
            Button(i18n.tr("Reject"), onClick = {
                invitationManager.done()
            })
        }}
}
