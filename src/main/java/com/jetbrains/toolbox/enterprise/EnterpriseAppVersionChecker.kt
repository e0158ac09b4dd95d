/*
 * Checks the running app's build against a minimum version published by an enterprise server, and
 * warns the user when the build is older. The constructor starts two coroutines, and both call
 * checkMinimumRequiredVersion inside a fresh download session. One runs the check whenever an
 * update check starts running. The other, after a five-second wait, runs it whenever the server
 * config becomes non-null. Each check fetches JSON, compares build numbers and shows a snackbar;
 * any failure is only logged.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.await
import com.jetbrains.toolbox.httpClient
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.SnackbarManager
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import org.tinylog.kotlin.Logger

class EnterpriseAppVersionChecker(
  private val enterpriseConfigManager: EnterpriseConfigManager,
  downloadManager: DownloadManager,
  applicationsRefresher: ApplicationsRefresher,
  private val updateManager: UpdateManager,
  private val snackbarManager: SnackbarManager
) {

  init {
    enterpriseConfigManager.launch {
      applicationsRefresher.checkingForUpdates
        .filter { it.running }
        .collectLatest {
          // The session is put into the coroutine context, where checkMinimumRequiredVersion looks
          // up its HTTP client.
          withContext(downloadManager.createSession()) {
            checkMinimumRequiredVersion()
          }
        }
    }

    enterpriseConfigManager.launch {
      // Config collection starts only after 5000 ms, so a config already present by then is
      // checked once at that point.
      delay(5000L)

      enterpriseConfigManager.solidConfig.filterNotNull().collectLatest {
        withContext(downloadManager.createSession()) {
          checkMinimumRequiredVersion()
        }
      }
    }
  }

  suspend fun checkMinimumRequiredVersion() {
    // Without a config there is no server URL, so the check does nothing.
    val tbeMachineConfig = enterpriseConfigManager.solidConfig.value ?: return
    try {
      val client = coroutineContext.httpClient
      val request = Request.Builder()
        .get()
        .url("${tbeMachineConfig.tbeServerUrl}/api/toolbox/version")
        .header("User-Agent", Build.userAgent)
        .build()

      val response = client.newCall(request).await()

      when (response.isSuccessful) {
        true -> {
          val json = response.use {
            // A missing body or a reply that is not a JSON object throws and ends in the catch
            // below.
            Json.parseToJsonElement(it.body!!.use { body -> body.charStream().readText() }) as JsonObject
          }
          // A missing minSupportedVersion key throws the same way, so the check is only logged as
          // failed.
          val minimumSupportedVersion = json["minSupportedVersion"]!!.jsonPrimitive.content
          val minimumSupportedBuildNumber = BuildNumber(minimumSupportedVersion)

          // A build equal to or newer than the minimum does nothing; only an older build reaches
          // the notices.
          when (Build.buildNumber >= minimumSupportedBuildNumber) {
            true -> Unit
            false -> {
              Logger.error("Minimum supported version of the app on server is $minimumSupportedVersion")
              if (updateManager.status.value.updateAvailable) {
                val result = snackbarManager.showSnackbar(
                  snackbarManager.enterpriseMinimumSupportedVersion(
                    tbeMachineConfig.companyName,
                    minimumSupportedVersion
                  )
                )
                // The update starts only when the snackbar reports its primary action.
                if (result == SnackbarResult.PrimaryAction) {
                  updateManager.update(false)
                }
              } else {
                snackbarManager.showSnackbar(
                  snackbarManager.enterpriseMinimumSupportedVersionNoUpdate(
                    tbeMachineConfig.companyName,
                    minimumSupportedVersion
                  )
                )
                Logger.error("There is no update available, but minimum supported version is $minimumSupportedVersion")
              }
            }
          }
        }

        // A non-success status closes the response and ends the check with no warning logged.
        false -> response.close()
      }
    } catch (t: Throwable) {
      Logger.warn("Failed to check minimum supported version of the app on server ${tbeMachineConfig.tbeServerUrl}: ${t.message}")
    } finally {
      Logger.trace("Checked minimum supported version")
    }

  }

}
