package com.jetbrains.toolbox

import java.net.URI
import org.tinylog.kotlin.Logger

class JetBrainsProtocolHandler(
    private val protocolHandlers: List<ProtocolHandler>
) {
    suspend fun handle(protocolUrl: String) {
        // A malformed URL is logged and dropped instead of failing the caller.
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

        // The first handler that accepts the URL wins, so the list order sets priority.
        val protocolHandler = protocolHandlers.find { it.canHandle(url) }

        if (protocolHandler == null) {
            Logger.error("Cannot handle URL: $protocolUrl")
            return
        }

        protocolHandler.handle(url)
    }
}
