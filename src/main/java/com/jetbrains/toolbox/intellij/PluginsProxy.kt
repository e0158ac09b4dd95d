/*
 * Runs a Jetty server whose single servlet gains handlers as repositories register. Each Handler
 * then builds loopback URLs under its own prefix. The server starts in the constructor, so the
 * port is fixed before any handler exists.
 */
package com.jetbrains.toolbox.intellij

import java.net.InetAddress
import java.net.InetSocketAddress
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.tinylog.kotlin.Logger

/**
 * Local HTTP server on the loopback interface that forwards IDE requests for plugin repositories to
 * their remote hosts, adding the authorization header. It listens on [port] when that is free,
 * else on any free port; [onPortBound] receives the server and the port it listens on.
 */
class PluginsProxy(port: Int?, onPortBound: (Any?, Int) -> Unit) {
  /**
   * One servlet instance is shared by both start attempts, so handlers added later reach whichever
   * server actually started.
   */
  private val servlet = MutableProxyServlet()
  /**
   * If the requested port fails, the server falls back to port 0. For example, if 8080 is taken,
   * start(8080) gives null and start(0) binds a free port. A null port goes straight to 0; if that
   * fails, the exception propagates.
   */
  private val server = start(port ?: 0) ?: start(0)!!
  /**
   * The server is built with one address, so it has exactly one connector. localPort gives the
   * real port when 0 was asked for.
   */
  private val boundPort = (server.connectors.single() as ServerConnector).localPort

  init {
    Logger.info("IntelliJ plugins proxy listens on port $boundPort")
    onPortBound(server, boundPort)
  }

  private fun start(port: Int): Server? {
    val server = Server(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
    server.handler = ServletContextHandler().apply { addServlet(ServletHolder(servlet), "/*") }
    return try {
      server.start()
      server
    } catch (e: Exception) {
      Logger.warn(e) { "Failed to start the IntelliJ plugins proxy on port $port" }
      server.stop()
      // Only a failure on port 0 is rethrown. Any other port returns null, so the caller can retry
      // on 0.
      if (port == 0) throw e else null
    }
  }

  /**
   * Requests under "/[key]/" go to [baseUrl], with the header value that [getToken] gives.
   */
  fun resisterHandler(key: String, baseUrl: String, getToken: () -> String?): Handler {
    val handler = PluginRepositoryHandler(key, baseUrl, getToken, key)
    servlet.handlers.add(handler)
    return Handler(handler)
  }

  inner class Handler(private val handler: PluginRepositoryHandler) {
    fun makeRelativeUrl(path: String): String =
      "http://${InetAddress.getLoopbackAddress().hostAddress}:$boundPort${handler.handlerPrefix}/${path.trimStart('/')}"

    override fun toString(): String = handler.toString()
  }
}
