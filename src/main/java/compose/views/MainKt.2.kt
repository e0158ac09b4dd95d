/*
 * Shows a collapsible warning asking the user to log in for IDEs, plugins and configurations
 * approved by the configured company, then a link whose click starts the enterprise login in a
 * coroutine launched from the account manager.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalI18n
import compose.components.Link
import jewel.getUnit
import kotlinx.coroutines.launch
import unnamed.WARNING_TEXT_COLOR

@Composable
internal fun EnterpriseAuthenticationWarning(actualConfig: TbeMachineConfig, iconTint: Color = WARNING_TEXT_COLOR.current) {
    // Expanded flag for the warning, kept across recompositions by remember and switched by the
    // two lambdas passed to AuthenticationWarning.
    var expandedState by remember { mutableStateOf(false) }
    val accountManager = LocalAccountManager.current
    // The enterprise handle is read here, so the click lambda captures this value.
    val enterprise = accountManager.enterprise
    val i18n = LocalI18n.current

    AuthenticationWarning(
        expandedState,
        { expandedState = true },
        { expandedState = false },
        iconTint,
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The {{companyName}} placeholder is filled from actualConfig.companyName through the
            // named pair passed to tr.
            Text(
                i18n.tr(
                    "Log in to use IDEs, plugins, and configurations"
                            + " approved by {{companyName}}.",
                    "companyName" to actualConfig.companyName,
                )
            )
        }
    }

    // One unit of horizontal gap before the login link.
    Spacer(Modifier.width(getUnit(1)))

    Link(
        text = i18n.tr("Log in"),
        onClick = {
            // The account manager serves as the coroutine scope for the login
            accountManager.launch {
                // Login receives the same config whose company name the warning text shows.
                enterprise.initiateLogin(actualConfig)
            }
        },
        external = true,
    )
}
