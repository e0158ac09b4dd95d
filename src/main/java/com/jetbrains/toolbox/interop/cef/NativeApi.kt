/*
 * Routes native entry-point calls, such as second-instance messages, URL opens and window
 * requests, to the app's handlers. Command-line arguments are checked first for an enterprise auth
 * request, then for URL arguments, and otherwise a second instance only brings the window forward.
 * Auth and URL handling is launched as coroutines on Dispatchers.Default, so those calls return
 * before the handlers finish.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.JetBrainsProtocolHandler
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthManager
import com.jetbrains.toolbox.entry.AppNativeApi
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class NativeApi(
  private val shouldExit: Boolean,
  private val enterpriseIntelliJAuthManager: EnterpriseIntelliJAuthManager,
  private val protocolHandler: JetBrainsProtocolHandler,
  private val showWindow: () -> Unit,
) : AppNativeApi, CoroutineScope {
  // A fresh supervisor job is created on every access
  override val coroutineContext: CoroutineContext
    get() = SupervisorJob() + Dispatchers.Default

  override fun handleMessageFromSecondInstance(args: Array<String>): String {
    // The token values are masked so they never reach the log.
    Logger.info("Message from a second instance: ${blurTokens(args)}")
    return handleCommandLineArguments(args, fromSecondInstance = true)
  }

  override fun handleUrl(url: String) {
    launch {
      protocolHandler.handle(url)
    }
  }

  override fun openWindow() {
    showWindow()
  }

  override fun shouldExitAfterInit(): Boolean {
    return shouldExit
  }

  fun handleCommandLineArguments(args: Array<String>, fromSecondInstance: Boolean): String {
    val command = CommandLine(args)

    val enterpriseRequest = command.enterpriseAuthRequest
    if (enterpriseRequest != null) {
      launch {
        enterpriseIntelliJAuthManager.handleCommand(enterpriseRequest)
      }
      // An enterprise request wins, so any URLs in the same arguments are ignored.
      return ""
    }

    val urls = args.filter {
      it.isNotEmpty() &&
        it != "\"\"" &&
        !it.startsWith("-")
    }

    // "--minimize" alone, with no URLs, still returns here and never shows the window.
    if (urls.isNotEmpty() || args.contains("--minimize")) {
      // The arguments come without the executable, so every remaining one is a URL.
      urls.forEach {
        launch {
          // Quotes are stripped and spaces encoded, so "a b" becomes "a%20b".
          protocolHandler.handle(it.replace("\"", "").replace(" ", "%20"))
        }
      }
      return ""
    }

    if (fromSecondInstance) {
      showWindow()
    }

    return ""
  }

  fun blurTokens(args: Array<String>): String {
    val tokenPrefixes = arrayOf(
      "--enterprise-auth-token",
      "--enterprise-auth-callback-token"
    )
    val argsList = args.toMutableList()
    // Collects the index just after each token flag, where the flag's value sits.
    val indexesToRemoveTokens = argsList.mapIndexed { index, arg ->
      if (tokenPrefixes.contains(arg)) index + 1 else null
    }
      .filterNotNull()

    indexesToRemoveTokens.forEach {
      // A flag given as the last argument has no value, and its index is skipped.
      if (it < argsList.size) {
        argsList[it] = "*****"
      }
    }

    return argsList.joinToString(" ")
  }

}
