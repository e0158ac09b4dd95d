/*
 * Renders the services tab: connected service instances at the top, then a collapsible "Available"
 * section listing service generators that have no connected instance yet, plus a confirmation
 * dialog for removing or signing out and a Space sign-in dialog. ServicesList reads its managers
 * from composition locals, filters instances and generators by the text filter and works out, for
 * each Space domain, whether remote projects exist for it. It then hands each connected instance
 * to a Space or Datalore row according to its type. The two dialogs are driven by two saveable
 * states: row callbacks set them, and the same states are passed into the dialog callbacks. Every
 * row menu maps string keys to actions, so the keys in its items and in its onSelect branches must
 * match.
 */
package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon

import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalProjectManager
import com.jetbrains.toolbox.demo.LocalServiceManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalStorageManager
import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.manager.ServiceManager

import components.layout.ScrollableColumn

import compose.components.layout.AccordionSwitch
import compose.components.layout.CollapsibleColumn
import compose.components.layout.ItemMenu
import compose.components.layout.ItemTitle
import compose.components.layout.LargeItem
import compose.components.layout.getTitleIconContent
import compose.components.decorations.SecondaryText
import compose.jewel.cursor
import compose.views.openOrConnectLauncher

import androidx.compose.ui.text.style.TextOverflow
import jewel.Button
import jewel.DropdownItem
import jewel.ImageFromDataUrl
import jewel.unit
import jewel.icons.Icon as JewelIcon
import jewel.icons.icon.ExternalLink

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n

import navigation.LocalNavigator
import compose.navigation.Navigator
import navigation.Screen


/**
 * Shown by ServicesList instead of the whole list when neither connected instances nor available
 * generators match the filter; the text is centred in the area that remains after a bottom padding
 * of DefaultTabHeight.
 */
@Composable
private fun NoServicesMessage() = Column(
    modifier = Modifier.fillMaxSize()
        .padding(bottom = DefaultTabHeight),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
) {
    val i18n = LocalI18n.current

    Text(i18n.tr("No services found"), style = MaterialTheme.typography.subtitle1)
}

/**
 * Collects storage, service instances and, past the empty check, project state as Compose state,
 * so any emission from those flows recomposes the list.
 */
@Composable
fun ServicesList(
    filter: String = "",
    onBrowseSpaceProjectsRequest: (String) -> Unit = { },
) {
    val statistics = LocalStatisticsManager.current
    val osIntegration = LocalOsIntegration.current
    val projectsManager = LocalProjectManager.current
    val serviceManager = LocalServiceManager.current
    val storageManager = LocalStorageManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    val storage = storageManager.storage.collectAsState().value
    val serviceInstances = serviceManager.serviceInstances.collectAsState().value

    val scope = rememberCoroutineScope()
    // Holds the instance waiting for removal or sign-out confirmation; null means the confirmation
    // dialog is hidden.
    val disconnectServiceDialogState = rememberSaveable { mutableStateOf<ServiceInstance?>(null) }
    // True while the Space sign-in dialog is shown; both "Sign in to another instance" and "Sign
    // in…" on an available service set it.
    val connectServiceDialogState = rememberSaveable { mutableStateOf(false) }

    // The section is expanded while filtering, otherwise it follows the stored preference
    val availableServicesExpandedState = remember(filter, storage.displayAvailableServices) {
        // Keyed on filter and the stored preference, so a non-empty filter always starts the
        // section expanded, and clearing the filter restores the stored preference. A change to
        // the stored preference recreates this state.
        mutableStateOf(filter.isNotEmpty() || storage.displayAvailableServices)
    }
    // Passed only to the cancel callback of the sign-in dialog.
    val provider = LocalAccountManager.current.space

    // Computed from the unfiltered list, so the connected accordion stays expanded even when the
    // filter hides every connected instance.
    val displayConnectedGroup = serviceInstances.isNotEmpty()

    // The matches calls decide membership; this code adds no matching rules of its own.
    val connectedServices = serviceInstances.filter { it.matches(filter) }
    // A generator is listed as available only when no instance has it as its parent, compared by
    // reference (===). For example, with one Space instance connected, the Space generator leaves
    // the Available section, and more Space instances are added through the row menu instead.
    val availableServiceGenerators = serviceManager.serviceGenerators
        .filter { service -> serviceInstances.none { it.parent === service } }
        .filter { it.matches(filter, i18n) }
    // Returns before the project state is collected, so the empty message renders without it.
    if (connectedServices.isEmpty() && availableServiceGenerators.isEmpty()) {
        NoServicesMessage()
        return
    }
    val projects = projectsManager.state.collectAsState().value
    // Maps each connected Space domain to whether any remote project has that domain. For example,
    // instances on domains A and B with remote projects only on A give {A=true, B=false}. Two
    // instances that share a domain share one entry, which holds the same value either way.
    val spaceProjectsAvailabilityByInstanceDomain = run {
        val spaceInstances = connectedServices.filterIsInstance<SpaceServiceInstance>()
        spaceInstances.associate { instance ->
            val matchesDomain = projects.remoteProjects.any { it.domain == instance.domain }
            instance.domain to matchesDomain
        }
    }

    // Scrolls vertically as one column: the connected group, then the Available section, with the
    // dialogs declared after them.
    ScrollableColumn(modifier = Modifier.fillMaxSize()) {
        AccordionSwitch(expanded = displayConnectedGroup) {
            Column {
                // Only the first Space row carries the onboarding callout, so it shows once.
                val firstSpaceInstance = connectedServices.firstOrNull { it is SpaceServiceInstance }
                // Each row gets a disconnect callback bound to its own instance.
                // suppressOnboarding compares by reference, so an instance equal to the first
                // Space instance but not the same object still hides the callout.
                connectedServices.forEach { instance ->
                    ConnectedItem(
                        instance = instance,
                        spaceProjectsAvailabilityByInstanceDomain = spaceProjectsAvailabilityByInstanceDomain,
                        suppressOnboarding = instance !== firstSpaceInstance,
                        onDisconnectRequest = { disconnectServiceDialogState.value = instance },
                        onAddAnotherInstanceRequest = { connectServiceDialogState.value = true },
                        onBrowseProjectsRequest = onBrowseSpaceProjectsRequest,
                    )
                }
            }
        }

        // The Available header is left out entirely when every generator is connected or filtered
        // out.
        if (availableServiceGenerators.isNotEmpty()) {
            // Clicking does not change the local flag directly; the section only flips once the
            // stored preference changes and recreates the remembered state. While a filter is
            // active, the flag is true, so a click stores false, but the recreated state is still
            // true || false = true and the section stays open until the filter is cleared.
            CollapsibleColumn(
                title = i18n.tr("Available"),
                onClick = {
                    scope.launch {
                        // Saves the inverse of the current expanded flag. The local state is
                        // recomputed when filter or the stored preference changes.
                        storageManager.setDisplayAvailableServices(!availableServicesExpandedState.value)
                    }
                },
                expanded = availableServicesExpandedState.value,
            ) {
                // Every available row shares the single sign-in state through onConnect.
                availableServiceGenerators.forEach { generator ->
                    AvailableServiceItem(
                        generator = generator,
                        navigator = navigator,
                        i18n = i18n,
                        osIntegration = osIntegration,
                        scope = scope,
                        onConnect = { connectServiceDialogState.value = true },
                        serviceManager = serviceManager,
                    )
                }
            }
        }

        // The dialog exists only while an instance is pending. Its title, text and primary button
        // switch together on the parent's requiresLogin flag: sign-out wording for services that
        // need an account, removal wording otherwise.
        disconnectServiceDialogState.value?.let { instance ->
            val requireLogin = instance.parent.requiresLogin
            // The primary-action callback is built again on each recomposition with the current
            // instance. The dismiss callback is remembered and keyed on the state object, which
            // stays the same across recompositions.
            Dialog(
                text = when {
                    requireLogin -> i18n.tr("Are you sure you want to sign out of {{service}}?", "service" to instance.name)
                    else -> i18n.tr("Are you sure you want to remove {{service}}?", "service" to instance.name)
                },
                primaryButton = when {
                    requireLogin -> i18n.tr("Sign out")
                    else -> i18n.tr("Remove")
                },
                onPrimaryAction = ServiceDisconnectCallback(serviceManager, instance, statistics, disconnectServiceDialogState),
                onDismissAction = remember(disconnectServiceDialogState) { DismissDisconnectDialogCallback(disconnectServiceDialogState) },
                dismissButton = i18n.tr("Cancel"),
                title = when {
                    requireLogin -> i18n.tr("Confirm Signing Out")
                    else -> i18n.tr("Confirm Removal")
                },
            )
        }

        // The same Space sign-in dialog opens whichever path set the flag, including "Sign in…" on
        // any available generator that requires login.
        if (connectServiceDialogState.value) {
            SignInToSpaceDialog(
                onSignIn = LoginEventLogger(statistics),
                onSignUp = RegisterEventLogger(statistics),
                onCancel = CancelLoginAction(provider, connectServiceDialogState),
            )
        }
    }
}

/**
 * The row of a connected service: a Space instance or Datalore, each opened in the browser with a
 * logged servicesActions OPEN event.
 */
@Composable
internal fun ConnectedItem(
    instance: ServiceInstance,
    spaceProjectsAvailabilityByInstanceDomain: Map<String, Boolean>,
    suppressOnboarding: Boolean,
    onDisconnectRequest: () -> Unit,
    onAddAnotherInstanceRequest: () -> Unit,
    onBrowseProjectsRequest: (String) -> Unit,
) {
    val statistics = LocalStatisticsManager.current
    val osIntegration = LocalOsIntegration.current
    // The Launcher argument is ignored: every run logs a servicesActions OPEN event and opens the
    // instance URL. It is remembered per instance so that its identity stays stable for the
    // remember keys in the row composables below.
    val onRunRequest: (Launcher, FusEnums.UIGenerator) -> Unit = remember(instance) {
        { _, eventGenerator ->
            statistics.logger.logVararg(Fus.Counters.UI.servicesActions, serviceOpenLogger(eventGenerator, instance))
            osIntegration.openUrl(instance.instanceUrl)
        }
    }
    // Space rows look up project availability by domain; a domain missing from the map counts as
    // false through the == true comparison. The Space row receives an empty install callback, and
    // its Boolean onboarding argument is dropped when browsing projects for this domain.
    when (instance) {
        is SpaceServiceInstance -> ConnectedSpaceItem(
            instance = instance,
            projectsAvailable = spaceProjectsAvailabilityByInstanceDomain[instance.domain] == true,
            principalLauncher = Launcher.Browser,
            suppressOnboarding = suppressOnboarding,
            onRunRequest = onRunRequest,
            onInstallAppRequest = {},
            onAddAnotherInstanceRequest = onAddAnotherInstanceRequest,
            onDisconnectRequest = onDisconnectRequest,
            onBrowseProjectsRequest = { onBrowseProjectsRequest(instance.domain) },
        )
        is DataloreServiceInstance -> ConnectedDataloreItem(instance, onRunRequest, onDisconnectRequest)
    }
}

/**
 * Returns a lambda that fills in the fields of a service-action event: OPEN action, the given
 * generator, the services-tab source and the parent service's FUS id; logVararg applies it to the
 * event it logs.
 */
private fun serviceOpenLogger(
    eventGenerator: FusEnums.UIGenerator,
    instance: ServiceInstance,
): (FusFieldDescriptions.UIServiceAction) -> Unit = { event ->
    event.action = FusEnums.UIAction.OPEN
    event.generator = eventGenerator
    event.source = FusEnums.UISource.SERVICE_TAB
    event.service = instance.parent.fusId
}

/**
 * The row of a service that is not connected: its overview opens on a click; the button signs in
 * to a service that needs an account (onConnect), or connects one that does not.
 */
@Composable
private fun AvailableServiceItem(
    generator: ServiceGenerator<ServiceInstance>,
    navigator: Navigator,
    i18n: I18n,
    osIntegration: OSIntegrationManager,
    scope: CoroutineScope,
    onConnect: () -> Unit,
    serviceManager: ServiceManager,
) {
    // The service's name, icon, description and id come from the generator's info flow, so the row
    // updates when that info changes.
    val service = generator.info.collectAsState().value
    LargeItem(
        title = { ItemTitle(service.name) },
        onClick = { navigator.navigate(Screen.ServiceOverview(service.id)) },
        icon = {
            ImageFromDataUrl(
                imageContent = service.icon,
                contentDescription = i18n.tr("{{service}} logo", "service" to service.name),
                modifier = Modifier.size(it),
            )
        },
        menu = {
            if (generator.requiresLogin) {
                // onConnect only sets the sign-in flag in ServicesList, so this button never
                // connects the service itself.
                Button(i18n.tr("Sign in…"), onClick = onConnect)
            } else {
                // Services that need no login open or connect directly by generator id, without
                // any dialog.
                Button(
                    i18n.tr("Open…"),
                    onClick = openOrConnectLauncher(scope, false, osIntegration, emptyList(), serviceManager, generator.id),
                )
            }
            DisconnectedServiceMenu(service)
        },
        description = { SecondaryText(i18n.tr(service.description), maxLines = 2, overflow = TextOverflow.Ellipsis) },
    )
}

/**
 * A Datalore row: clicking anywhere runs it in the browser with the MOUSE generator. The click
 * lambda is remembered against onRunRequest, and the domain is shown with a link icon as its
 * description.
 */
@Composable
internal fun ConnectedDataloreItem(
    instance: DataloreServiceInstance,
    onRunRequest: (Launcher, FusEnums.UIGenerator) -> Unit,
    onDisconnectRequest: () -> Unit,
) {
    val service = instance.parent.info.collectAsState().value
    val i18n = LocalI18n.current
    LargeItem(
        title = { ItemTitle(service.name) },
        onClick = remember(onRunRequest) { { onRunRequest(Launcher.Browser, FusEnums.UIGenerator.MOUSE) } },
        icon = {
            ImageFromDataUrl(
                imageContent = service.icon,
                contentDescription = i18n.tr("{{service}} logo", "service" to service.name),
                modifier = Modifier.size(it),
            )
        },
        menu = {
            ConnectedDataloreMenu(
                service = service,
                onRunRequest = onRunRequest,
                onDisconnectRequest = onDisconnectRequest,
            )
        },
        description = { TextWithLinkIcon(instance.domain) },
    )
}

/**
 * A Space row. The icon slot stacks the organisation logo, or an avatar when there is none, with
 * an optional onboarding callout. The callout is drawn only when onboarding is not suppressed, and
 * it is shown only when projectsAvailable is true. The callout's shouldDismissOnboarding is true
 * exactly when the principal launcher is the browser, which ConnectedItem always passes. Browsing
 * from the menu passes false instead.
 */
@Composable
internal fun ConnectedSpaceItem(
    instance: SpaceServiceInstance,
    projectsAvailable: Boolean,
    principalLauncher: Launcher,
    suppressOnboarding: Boolean,
    onRunRequest: (Launcher, FusEnums.UIGenerator) -> Unit,
    onInstallAppRequest: () -> Unit,
    onAddAnotherInstanceRequest: () -> Unit,
    onDisconnectRequest: () -> Unit,
    onBrowseProjectsRequest: (shouldDismissOnboarding: Boolean) -> Unit,
) {
    val i18n = LocalI18n.current
    LargeItem(
        title = {
            ItemTitle(
                instance.name,
                showIcon = true,
                iconDescription = i18n.tr("{{service}} logo", "service" to "Space"),
                labelContent = titleSpaceIconContent,
            )
        },
        onClick = remember(onRunRequest, principalLauncher) {
            { onRunRequest(principalLauncher, FusEnums.UIGenerator.MOUSE) }
        },
        icon = { size ->
            val logo = instance.logo
            Box {
                // The avatar is seeded with the instance URL, so two instances with the same name
                // can still be told apart.
                when (logo) {
                    null -> Avatar(name = instance.name, seed = instance.instanceUrl, size = size)
                    else -> ImageFromDataUrl(
                        imageContent = logo,
                        contentDescription = i18n.tr("{{organizationName}} logo", "organizationName" to instance.name),
                        modifier = Modifier.size(size)
                    )
                }

                // Box overlays the callout on the logo rather than placing it beside the logo.
                if (!suppressOnboarding) {
                    SpaceConnectedCallout(
                        showCallout = projectsAvailable,
                        shouldDismissOnboarding = principalLauncher == Launcher.Browser,
                        onBrowseProjectsRequest = remember(onBrowseProjectsRequest) {
                            { onBrowseProjectsRequest(it) }
                        },
                    )
                }
            }
        },
        menu = {
            ConnectedSpaceMenu(
                service = instance.parent.info.collectAsState().value,
                onRunRequest = onRunRequest,
                onBrowseProjectsRequest = remember(onBrowseProjectsRequest) { { onBrowseProjectsRequest(false) } },
                onInstallAppRequest = onInstallAppRequest,
                onAddAnotherInstanceRequest = onAddAnotherInstanceRequest,
                onDisconnectRequest = onDisconnectRequest,
            )
        },
        description = { TextWithLinkIcon(instance.domain) },
    )
}

/**
 * Appends an icon tag whose key, "link-icon", matches the inlineIcons entry, so an external-link
 * icon follows the text; the hand cursor marks it as clickable, but the click itself is handled by
 * the surrounding row.
 */
@Composable
private fun TextWithLinkIcon(text: String) {
    TaggedText(
        text = "$text [icon]link-icon[/icon]",
        modifier = Modifier.cursor(icon = PointerIcon.Hand),
        inlineIcons = mapOf("link-icon" to @Composable { modifier: Modifier -> Icon(JewelIcon.ExternalLink, null, modifier) }),
    )
}

/**
 * Dispatches menu selections by string key. The browser item is built from composable content with
 * key "browser", the others from label and key pairs. The delimiter separates the destructive
 * "Remove…" item, and any key not listed in the when branches does nothing.
 */
@Composable
private fun ConnectedDataloreMenu(
    service: Service,
    onRunRequest: (Launcher, FusEnums.UIGenerator) -> Unit,
    onDisconnectRequest: () -> Unit,
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    ItemMenu(
        label = i18n.tr("{{service}} service actions", "service" to service.name),
        items = listOf(
            DropdownItem("browser") {
                Text(i18n.tr("Open in browser"))
                Spacer(Modifier.width(0.25.unit))
                Icon(JewelIcon.ExternalLink, null, Modifier.size(2.unit))
            },
            DropdownItem(i18n.tr("About {{service}}", "service" to service.name), "about"),
            DropdownItem.delimiter,
            DropdownItem("disconnect") { Text(i18n.tr("Remove…"), color = MaterialTheme.colors.onError) },
        ),
        onSelect = {
            when (it) {
                "browser" -> onRunRequest(Launcher.Browser, FusEnums.UIGenerator.MOUSE)
                "about" -> navigator.navigate(Screen.ServiceOverview(service.id))
                "disconnect" -> onDisconnectRequest()
            }
        }
    )
}

/**
 * Works like the Datalore menu, with extra items for browsing projects and signing in to another
 * instance of the same service. The "disconnect" key leads to the sign-out confirmation in
 * ServicesList.
 */
@Composable
private fun ConnectedSpaceMenu(
    service: Service,
    onRunRequest: (Launcher, FusEnums.UIGenerator) -> Unit,
    onBrowseProjectsRequest: () -> Unit,
    onInstallAppRequest: () -> Unit,
    onAddAnotherInstanceRequest: () -> Unit,
    onDisconnectRequest: () -> Unit,
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    ItemMenu(
        label = i18n.tr("{{service}} service actions", "service" to service.name),
        items = listOf(
            DropdownItem("browser") {
                Text(i18n.tr("Open in browser"))
                Spacer(Modifier.width(0.25.unit))
                Icon(JewelIcon.ExternalLink, null, Modifier.size(2.unit))
            },
            DropdownItem(i18n.tr("Browse projects"), "projects"),
            DropdownItem(i18n.tr("Sign in to another {{service}} instance…", "service" to service.name), "another_instance"),
            DropdownItem(i18n.tr("About {{service}}", "service" to service.name), "about"),
            DropdownItem.delimiter,
            DropdownItem("disconnect") { Text(i18n.tr("Sign out…"), color = MaterialTheme.colors.onError) },
        ),
        onSelect = {
            when (it) {
                "projects" -> onBrowseProjectsRequest()
                "install" -> onInstallAppRequest()
                "browser" -> onRunRequest(Launcher.Browser, FusEnums.UIGenerator.MOUSE)
                "about" -> navigator.navigate(Screen.ServiceOverview(service.id))
                "disconnect" -> onDisconnectRequest()
                "another_instance" -> onAddAnotherInstanceRequest()
            }
        }
    )
}

/**
 * Used for services that are not connected; its only entry opens the service overview screen, the
 * same screen a click on the row opens.
 */
@Composable
internal fun DisconnectedServiceMenu(service: Service) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    ItemMenu(
        label = i18n.tr("{{service}} service actions", "service" to service.name),
        items = listOf(
            DropdownItem(i18n.tr("About"), "about"),
        ),
        onSelect = {
            when (it) {
                "about" -> navigator.navigate(Screen.ServiceOverview(service.id))
            }
        }
    )
}
