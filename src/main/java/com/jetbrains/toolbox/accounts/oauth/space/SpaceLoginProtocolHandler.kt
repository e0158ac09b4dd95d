/*
 * Handles toolbox links whose path starts with /space/connect by reading the url query parameter
 * and asking the service manager to connect the "space" service with that instance URL. If the
 * parameter is missing, the link is logged and ignored.
 */
package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.ProtocolHandler
import com.jetbrains.toolbox.datamodel.SpaceServiceConfig
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.parseQuery
import java.net.URI
import org.tinylog.kotlin.Logger

class SpaceLoginProtocolHandler(private val serviceManager: ServiceManager) : ProtocolHandler {
  override fun canHandle(uri: URI): Boolean {
    return uri.host == "toolbox" && uri.path.startsWith("/space/connect")
  }

  override suspend fun handle(uri: URI) {
    val queryParams = parseQuery(uri)
    val url = queryParams["url"]
    if (url == null) {
      Logger.warn("No url param was provided: $uri")
      return
    }
    serviceManager.connect("space", SpaceServiceConfig(instanceUrl = url))
  }
}
