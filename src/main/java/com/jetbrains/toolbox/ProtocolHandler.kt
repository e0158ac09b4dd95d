package com.jetbrains.toolbox

import java.net.URI

/**
 * Handlers are offered a URI through canHandle before handle is called; handle suspends, so
 * callers must be in a coroutine.
 */
interface ProtocolHandler {
	/**
	 * Checks if this handler can process the given URI
	 * 
	 * @param uri The URI to check
	 * @return true if this handler can process this URI, false otherwise
	 */
	fun canHandle(uri: URI): Boolean

	/**
	 * Handles the given URI
	 *
	 * @param uri The URI to handle
	 */
	suspend fun handle(uri: URI)
}
