/*
 * Replaces locally installed Datalore tools with a connected Datalore service. It first waits for
 * initial local detection, then uninstalls every detected tool of the Datalore application type,
 * and then connects through the service manager with a new config. If no such tool is found, it
 * returns early and connects nothing. Uninstall and connect failures are caught and logged
 * separately.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WellKnownApplications
import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.SnackbarManager
import org.tinylog.kotlin.Logger

/**
 * Uninstalls locally installed Datalore tools and connects the Datalore service instead.
 */
@Deprecated("Remove after migrating to new install location")
suspend fun migrateDatalore(
	serviceManager: ServiceManager,
	applicationManager: ApplicationManager,
	localApplications: LocalApplications,
	manager: SnackbarManager,
	state: UIGlobalState,
) {
	// The detection wait comes before reading localItems, so the filter runs on detected tools
	// rather than on an earlier state.
	localApplications.awaitInitialDetection()

	val datalores = localApplications.localItems.value.filter { it.applicationType == WellKnownApplications.datalore }
	if (datalores.isEmpty()) {
		Logger.info("Datalore not added, nothing to migrate")
		return
	}

	Logger.info("Migrating Datalore ${datalores.joinToString()}")

	// A single try wraps the whole loop, so if one uninstall throws, the remaining tools are
	// skipped, but the connect step below still runs.
	try {
		datalores.forEach { dl ->
			applicationManager.uninstallApplication(dl.applicationType, dl.channelId)
		}
	} catch (t: Throwable) {
		Logger.error(t, "Failed to remove old Datalore from tools: ${t.message}")
	}

	Logger.info("Connecting to Datalore service")
	try {
		val config: ServiceConfig = DataloreServiceConfig()
		serviceManager.connect("Datalore", config)
	} catch (t: Throwable) {
		Logger.error(t, "Failed to connect Datalore service")
	}
}
