/*
 * Renders the overview page for one service, looked up by serviceId through the service manager.
 * The page has an action button, the service's HTML description and its links. The list of service
 * instances is collected as Compose state, so the screen recomposes whenever that list changes.
 * The action depends on requiresLogin: services that need an account open a sign-in dialog, and
 * the others open or connect an instance. The dialog reports login and register events to the
 * statistics logger.
 */
package compose.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue

import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalServiceManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus

import components.layout.View
import components.layout.ViewDelimiter

import compose.components.SignInToSpaceDialog
import compose.components.ToolLinksList
import compose.jewel.SimpleHtmlView

import jewel.Button

@Composable
public fun ServiceOverview(serviceId: String) {
    val statisticsManager = LocalStatisticsManager.current
    val serviceManager = LocalServiceManager.current
    val spaceAccountProvider = LocalAccountManager.current.space
    val i18n = LocalI18n.current
    val coroutineScope = rememberCoroutineScope()
    val osIntegration = LocalOsIntegration.current
    // Remembered across recompositions; the sign-in button sets it, and only the dialog's onCancel
    // clears it, so the dialog stays shown until cancelled.
    var isConnectSpaceDialogVisible by remember { mutableStateOf(false) }
    // The !! makes composition throw a NullPointerException when no generator exists for
    // serviceId.
    val serviceGenerator = serviceManager.getServiceGenerator(serviceId)!!
    // collectAsState subscribes to the instance flow, so adding or removing an instance recomposes
    // this view and recomputes canOpenService.
    val instances = serviceGenerator.serviceInstances.collectAsState().value
    val canOpenService = instances.isNotEmpty()

    View(
        // Services that need an account get a sign-in button, the others an open button
        actions = if (serviceGenerator.requiresLogin) {
            {
                // For example, with one instance already signed in, the label reads "Sign in to
                // another … instance…"; with zero instances it reads "Sign in to …".
                val actionLabel = if (canOpenService) {
                    i18n.tr("Sign in to another {{service}} instance…", "service" to serviceGenerator.info.value.name)
                } else {
                    i18n.tr("Sign in to {{service}}…", "service" to serviceGenerator.info.value.name)
                }
                Button(actionLabel, onClick = {
                    isConnectSpaceDialogVisible = true
                }, primary = true)
            }
        } else {
            {
                Button(
                    i18n.tr("Open…"),
                    // With at least one instance, Open goes to the first instance's URL; with none
                    // yet, it connects a new one, which then shows up in serviceInstances.
                    onClick = openOrConnectLauncher(coroutineScope, canOpenService, osIntegration, instances, serviceManager, serviceId),
                    primary = true
                )
            }
        }
    ) {
        // The description HTML is itself passed through i18n.tr, so it is translated as a whole
        // string.
        SimpleHtmlView(i18n.tr(serviceGenerator.info.value.productOverview.htmlDescription))
        ViewDelimiter()
        ToolLinksList {
            serviceLinks(serviceGenerator, i18n, statisticsManager)
        }
    }

    if (isConnectSpaceDialogVisible) {
        // The first two callbacks send login and register events to the servicesActions counter.
        SignInToSpaceDialog(
            { eventGenerator ->
                statisticsManager.logger.logVararg(Fus.Counters.UI.servicesActions, loginLogger(eventGenerator))
            },
            { eventGenerator ->
                statisticsManager.logger.logVararg(Fus.Counters.UI.servicesActions, registerLogger(eventGenerator))
            },
            onCancel = {
                isConnectSpaceDialogVisible = false
                spaceAccountProvider.cancelLogin()
            }
        )
    }
}
