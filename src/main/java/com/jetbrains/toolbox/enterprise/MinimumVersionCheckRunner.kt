/*
 * Runs the enterprise minimum-version check once, on demand, within a coroutine context from the
 * download manager.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.manager.DownloadManager
import kotlinx.coroutines.withContext

internal class MinimumVersionCheckRunner(
    private val downloadManager: DownloadManager,
    private val checker: EnterpriseAppVersionChecker
) {
    suspend fun run(config: TbeMachineConfig) {
        // createSession() is called on every run, so repeated runs never share one session
        // context.
        withContext(downloadManager.createSession()) {
            checker.checkMinimumRequiredVersion()
        }
    }
}
