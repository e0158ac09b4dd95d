/*
 * Sends a jetbrains: URL to the first registered ProtocolHandler that accepts it, and records the
 * outcome as a FUS counter. A URL that does not parse, or that uses another scheme, is only
 * logged. An unmatched URL, a handler failure and a handler success each log an Extension.handle
 * event. A failure is rethrown after it is logged.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import java.net.URI
import org.tinylog.kotlin.Logger

class JetBrainsProtocolHandler(
    private val protocolHandlers: List<ProtocolHandler>,
    private val statisticsManager: StatisticsManager,
) {
    suspend fun handle(protocolUrl: String) {
        val url = try {
            URI(protocolUrl)
        } catch (throwable: Throwable) {
            Logger.warn("Incorrect activation URL: ${throwable.message}")
            return
        }

        if (url.scheme != "jetbrains") {
            Logger.info("Unknown protocol scheme: ${url.scheme}")
            return
        }

        // List order decides which handler wins when several of them accept the URL.
        val protocolHandler = protocolHandlers.find { it.canHandle(url) }

        if (protocolHandler == null) {
            Logger.error("Cannot handle URL: $protocolUrl")
            statisticsManager.logger.logVararg(Fus.Counters.Extension.handle, ExtensionHandleLogger)
            return
        }

        try {
            protocolHandler.handle(url)
        } catch (t: Throwable) {
            statisticsManager.logger.logVararg(Fus.Counters.Extension.handle, HostFailure(url.host))
            throw t
        }
        statisticsManager.logger.logVararg(Fus.Counters.Extension.handle, HostSuccess(url.host))
    }
}
