/*
 * Suspending entry point that hands its five dependencies, unchanged and in the same order, to
 * migrateDatalore.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.managers.ServiceManagerImpl
import com.jetbrains.toolbox.services.migrateDatalore

import compose.SnackbarManagerImpl

suspend fun runDataloreMigration(
    serviceManager: ServiceManagerImpl,
    applicationManager: ApplicationManagerImpl,
    locals: LocalApplications,
    snackbarManager: SnackbarManagerImpl,
    uiGlobalState: UIGlobalState
) {
    // Returns only after migrateDatalore returns, and catches nothing, so any exception it throws
    // reaches the caller.
    migrateDatalore(
        serviceManager,
        applicationManager,
        locals,
        snackbarManager,
        uiGlobalState
    )
}
