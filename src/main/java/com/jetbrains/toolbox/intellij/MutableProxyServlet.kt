/*
 * Jetty proxy servlet that forwards each request to the first registered plugin repository handler
 * whose prefix matches the request path. rewriteTarget chooses the target URL and stores the
 * handler's auth token as a request attribute. addProxyHeaders later copies that token into the
 * outgoing Authorization header. When no target is chosen, onProxyRewriteFailed reads the
 * Toolbox_CODE attribute set on token failure to choose 503 over 406.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.durationTracer
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import java.util.concurrent.CopyOnWriteArrayList
import org.eclipse.jetty.client.api.Request
import org.eclipse.jetty.proxy.ProxyServlet
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MutableProxyServlet : ProxyServlet() {

  /**
   * Copy-on-write, so handlers can change while requests iterate the list. List order decides
   * which handler wins when several prefixes match.
   */
  val handlers = CopyOnWriteArrayList<PluginRepositoryHandler>()

  override fun createLogger(): Logger = LoggerFactory.getLogger(this::class.java)

  override fun onProxyRewriteFailed(
    clientRequest: HttpServletRequest,
    proxyResponse: HttpServletResponse
  ) {
    // Auth token failures are reported as 503, other unmapped requests as 406
    if (clientRequest.getAttribute("Toolbox_CODE") != null) {
      sendProxyResponseError(clientRequest, proxyResponse, 503)
    } else {
      sendProxyResponseError(clientRequest, proxyResponse, HttpServletResponse.SC_NOT_ACCEPTABLE)
    }
  }

  override fun rewriteTarget(clientRequest: HttpServletRequest): String? {
    val (urlFromHandler, handler) = handlers
      .asSequence()
      .mapNotNull { handler -> handler.mapUrl(clientRequest.requestURI)?.let { it to handler } }
      .firstOrNull() ?: run {
      org.tinylog.Logger.warn { "Requesting unmapped URL: ${clientRequest.method} ${clientRequest.requestURI}" }
      return null
    }
    val duration = durationTracer
    val token = try {
      handler.authToken
    } catch (t: Throwable) {
      // Marks the request so that onProxyRewriteFailed answers 503 rather than 406.
      clientRequest.setAttribute("Toolbox_CODE", true)
      org.tinylog.Logger.warn(t) { "Failed to get auth token for $handler. ${t.message}" }
      return null
    }
    if (token != null) {
      clientRequest.setAttribute("Toolbox_TOKEN", token)
    }
    org.tinylog.Logger.info {
      "Requesting ${clientRequest.method} ${clientRequest.requestURI} to $urlFromHandler" +
        (if (token != null) " with token (took ${duration()})" else " no token") +
        "[${handler.feedItemInfo}]"
    }
    org.tinylog.Logger.debug {
      with(StringBuilder()) {
        clientRequest.headerNames.iterator().forEach { name ->
          clientRequest.getHeaders(name).iterator().forEach { value ->
            append("$name: $value, ")
          }
        }
        "Headers for ${clientRequest.method} [${handler.feedItemInfo}]: $this".trim().trim(',')
      }
    }
    return urlFromHandler
  }

  override fun addProxyHeaders(clientRequest: HttpServletRequest, proxyRequest: Request) {
    // Only a String attribute is forwarded, so a null token from the handler means no
    // Authorization header is sent.
    val token = clientRequest.getAttribute("Toolbox_TOKEN") as? String
    if (token != null) {
      proxyRequest.header("Authorization", token)
    }
  }
}
