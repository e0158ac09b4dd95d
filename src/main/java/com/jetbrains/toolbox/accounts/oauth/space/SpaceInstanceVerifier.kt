package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.InvalidUrlException
import com.jetbrains.toolbox.manager.DownloadManager
import name.kropp.kotlinx.gettext.I18n
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.tinylog.kotlin.Logger

class SpaceInstanceVerifier(private val downloadManager: DownloadManager, private val i18n: I18n) {

  suspend fun verify(spaceUrl: String): String {
    val trimmedUrl = spaceUrl.trim()
    val url = if (trimmedUrl.startsWith("https://") || trimmedUrl.startsWith("http://")) trimmedUrl else "https://$trimmedUrl"
    try {
      val parsedUrl = url.toHttpUrl()
      val instanceURl = retrieveDomain(parsedUrl)
      verifySpaceUrl(instanceURl)
      return instanceURl
    }
    catch (invalidUrlException: InvalidUrlException) {
      Logger.warn("Invalid Space URL '$url': ${invalidUrlException.message}")
      throw invalidUrlException
    }
    catch (throwable: Throwable) {
      Logger.warn("Something went wrong while checking Space URL '$url': ${throwable.message}")
      // Any other failure, including a malformed URL thrown by toHttpUrl, becomes a generic
      // InvalidUrlException. The catch above rethrows InvalidUrlException unchanged so its
      // specific message survives.
      throw InvalidUrlException(i18n.tr("Invalid URL"))
    }
  }

  private suspend fun verifySpaceUrl(url: String) {
    val session = downloadManager.createSession()
    val (downloadResult) = session.getAsync("$url/healthcheck", 1024L)
    when (downloadResult) {
      is DownloadResult.NotConnected -> {
        throw InvalidUrlException(i18n.tr("Server is unavailable"))
      }
      is DownloadResult.Failed -> {
        throw InvalidUrlException(i18n.tr("This is not a valid Space instance"))
      }
      else -> {
        return
      }
    }
  }

  private fun retrieveDomain(httpUrl: HttpUrl): String {
    val domain = "${httpUrl.scheme}://${httpUrl.host}"
    return if (httpUrl.scheme == "https" && httpUrl.port == 443) {
      domain
    }
    else {
      "$domain:${httpUrl.port}"
    }

  }

}
