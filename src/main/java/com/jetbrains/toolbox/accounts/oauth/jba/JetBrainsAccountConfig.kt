/*
 * Works out which OAuth endpoints and client id JetBrains Account login uses. fetchOAuthUrls picks
 * the config URL, downloads the XML under a hidden progress, and passes the bytes to
 * getOAuthUrlFromConfig, which reads the first authEndpoint and tokenEndpoint elements into a
 * JBAAuthUrls. fallbackUrls are built from the fixed account host and serve callers whenever that
 * fetch has not succeeded. Settings are read again on every call, so nothing is cached between
 * calls.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.DownloadManager

import java.io.ByteArrayInputStream

import javax.xml.parsers.DocumentBuilderFactory

import org.tinylog.kotlin.Logger

class JetBrainsAccountConfig(
  private val progressManager: ProgressManager,
  private val settingsManager: SettingsManager,
  private val downloadManager: DownloadManager,
) {

  /**
   * Gives the auth and token URLs of ACCOUNT_HOST plus the default redirect URIs, for example
   * ACCOUNT_HOST/oauth2/token.
   */
  val fallbackUrls: JBAAuthUrls = JBAAuthUrls(JBAConstants.ACCOUNT_HOST)

  suspend fun fetchOAuthUrls(): JBAAuthUrls {
    val jbaConfigUrl = getJBAConfigUrl()
    Logger.debug("Downloading JBA config from $jbaConfigUrl")
    val session = downloadManager.createSession()
    progressManager.createProgress(trl(""), ActionProgress.ProgressType.HIDDEN, true)
      .use {
        // The progress passed here is closed by use whether the download returns, throws or the
        // function returns early.
        val (result, data) = session.getAsync(jbaConfigUrl, 10240, it)
        if (result !is DownloadResult.Downloaded) {
          // error throws IllegalStateException, so a failed download reaches the caller as an
          // exception rather than as fallback URLs.
          error("Failed to download JBA config from $jbaConfigUrl. $result")
        }
        return getOAuthUrlFromConfig(data)
      }
  }

  /**
   * Only snapshot builds read the internal config_url setting; a null or empty value, or any
   * release build, yields the public config URL.
   */
  private fun getJBAConfigUrl(): String {
    if (Build.isSNAPSHOT) {
      val devConfigUrl = settingsManager.settings.value.internal.jetbrains_account?.config_url
      if (!devConfigUrl.isNullOrEmpty()) {
        Logger.warn("Using internal JBA config URL: $devConfigUrl")
        return devConfigUrl
      }
    }
    return JBAConstants.JBA_CONFIG_URL
  }

  /**
   * Follows the same rule as getJBAConfigUrl: a non-empty internal oauth2_client_id wins only on
   * snapshot builds.
   */
  fun getOAuthClientId(): String {
    if (Build.isSNAPSHOT) {
      val devClientId = settingsManager.settings.value.internal.jetbrains_account?.oauth2_client_id
      if (!devClientId.isNullOrEmpty()) {
        return devClientId
      }
    }
    return JBAConstants.OAUTH2_CLIENT_ID
  }

  /**
   * Parses the account config XML and extracts OAuth endpoints from it.
   */
  fun getOAuthUrlFromConfig(data: ByteArray): JBAAuthUrls {
    val docFactory = DocumentBuilderFactory.newInstance()
    // Downloaded XML must not pull in external entities or DTDs
    docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    docFactory.isExpandEntityReferences = false
    val docBuilder = docFactory.newDocumentBuilder()
    runCatching {
      ByteArrayInputStream(data).use { input ->
        val doc = docBuilder.parse(input)

        // If either element is missing, item(0) is null and textContent throws a
        // NullPointerException, which runCatching catches and onFailure reports; only the first
        // matching element is used.
        val authEndpoint = doc.getElementsByTagName("authEndpoint").item(0).textContent
        val tokenEndpoint = doc.getElementsByTagName("tokenEndpoint").item(0).textContent
        // Both endpoints must be present; the token URL is used later for both the code exchange
        // and refreshes.
        if (authEndpoint != null && tokenEndpoint != null) {
          return JBAAuthUrls(authUrl = authEndpoint, tokenUrl = tokenEndpoint)
        }
      }
    }.onFailure {
      // errorResult cannot return normally, because the block body ends with it and must yield a
      // JBAAuthUrls; a parse failure therefore stops here with its cause attached.
      errorResult("Failed to parse JetBrains account config ${it.message}", it)
    }
    // Reached only when parsing succeeded but an endpoint's text content came back null.
    errorResult("No OAuth2 URL found")
  }

}
