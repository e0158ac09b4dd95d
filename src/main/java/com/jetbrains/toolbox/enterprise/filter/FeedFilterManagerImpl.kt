/*
 * Narrows downloaded application feeds to the tools an enterprise server lists, but only when an
 * enterprise config is present. filter checks that config, then calls getFilter, which fetches and
 * decodes the tool list over a download session using an Enterprise token. filter keeps only the
 * feed items whose application type and build appear in that list. getFilter answers each failure
 * (no server URL, no token, failed request, bad JSON) with an empty list, and an empty list makes
 * filter drop every item.
 */
package com.jetbrains.toolbox.enterprise.filter

import com.jetbrains.toolbox.ApplicationFeedDownloaderResult
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.download.getTokenOrThrow
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.addEnterpriseSettingsRequest
import com.jetbrains.toolbox.enterprise.FeedFilter
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.logic.AuthenticatorDefaults
import com.jetbrains.toolbox.manager.DownloadManager
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.tinylog.kotlin.Logger

internal class FeedFilterManagerImpl(
  private val downloadManager: DownloadManager,
  private val accountManager: AccountManager,
  private val enterpriseManager: EnterpriseConfigManager
) : FeedFilterManager {

  /**
   * Bytes in one mebibyte, used to cap the size of the filter response.
   */
  private val megabyte = 1024 * 1024

  override suspend fun filter(updateFeeds: ApplicationFeedDownloaderResult): ApplicationFeedDownloaderResult {
    // Without an enterprise config the feeds pass through unchanged.
    if (enterpriseManager.solidConfig.value == null) return updateFeeds

    val filters = mutableMapOf<ApplicationType, MutableSet<BuildNumber>>()
    getFilter().tools.forEach {
      // add returns a non-null Boolean, so the elvis branch runs only when the type has no set
      // yet; two entries of the same type end up in one set holding both builds.
      filters[it.appType]?.add(it.build) ?: filters.set(it.appType, mutableSetOf(it.build))
    }

    val newUpdateFeeds = updateFeeds.feedItems.filter {
      // Items whose type has no entry are dropped.
      filters[it.applicationType]?.contains(it.build) ?: false
    }
    return updateFeeds.copy(feedItems = newUpdateFeeds)
  }

  private suspend fun getFilter(): FeedFilter {
    val emptyFilterInstance = FeedFilter(emptyList())
    val machineConfig = enterpriseManager.solidConfig.value
    val serverUrl = machineConfig?.tbeServerUrl ?: return emptyFilterInstance

    val downloadSession = downloadManager.createSession()

    val authToken = try {
      withContext(downloadSession) {
        AuthenticatorDefaults.Enterprise.getTokenOrThrow(accountManager)
      }
    } catch (t: Throwable) {
      Logger.info(t, "Failed to download TBE filters: no Enterprise token is available. ${t.message}")
      return emptyFilterInstance
    }

    val filterUrl = addToolboxMachineParameters("$serverUrl/api/tools")

    // Caps the body at 5L * 1048576 = 5242880 bytes; the Long literal keeps the product in Long.
    val (result, content) = downloadSession.getAsync(filterUrl, 5L * megabyte, null, authToken.authorizationHeader)
    if (!result.isSuccessful) {
      Logger.debug("Could not download filter from $filterUrl, reason: $result")
      return emptyFilterInstance
    }

    val filter = try {
      jsonx.decodeFromString(FeedFilter.serializer(), content.decodeToString())
    }
    catch (t: Throwable) {
      Logger.warn(t, "Failed to parse TBE filter response: ${t.message}")
      return emptyFilterInstance
    }

    Logger.info("TBE Filter received: includes ${filter.tools.size} tools")
    Logger.debug("TBE Filter received contents: $filter")

    return filter
  }

  private fun addToolboxMachineParameters(url: String): String {
    // Appends the enterprise settings request parameters to the parsed URL.
    val builder = url.toHttpUrl().newBuilder().addEnterpriseSettingsRequest()
    return builder.build().toString()
  }
}
