/*
 * Builds local feed items for IntelliJ-platform applications found installed on disk by matching
 * them against templates taken from a remote feed. start indexes the remote feed into one template
 * per product code and a list of lowercase name fragments, then calls the subclass's scan. scan
 * finds install directories and passes them to scanApplicationByInstallDir, or adds finished items
 * through addFeedItem. Each matched directory is read through build.txt and an optional
 * product-info.json, a copy of the template is updated with the installed version, build, icon and
 * package data, and the result is collected into the list that start returns.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ProductInfo
import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.json
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.put
import com.jetbrains.toolbox.datamodel.toInt
import com.jetbrains.toolbox.datamodel.toObject
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.IntelliJProductCode
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.logic.qualityOrder
import com.jetbrains.toolbox.feed.logic.toJson
import java.io.File
import java.io.IOException
import java.nio.file.Paths
import java.util.Base64
import kotlin.io.path.name
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.tinylog.kotlin.Logger

abstract class DetectedApplicationsScanner(private val locals: LocalChannelProvider) {

  /**
   * One template per product code. A later feed item replaces the stored one only when its quality
   * order is strictly lower: with a stored order_value of 2, an item with order 1 replaces it,
   * while another item with order 2 is skipped.
   */
  private val intelliJCodeToTemplate: MutableMap<IntelliJProductCode, JsonObject> = mutableMapOf()
  /**
   * Holds lowercase words from feed names and builds, each longer than three characters;
   * duplicates are kept, and like the template map it is not cleared between calls to start.
   */
  private val possibleNames: MutableList<String> = mutableListOf()
  /**
   * Cleared at the beginning of every start call, and that same list instance is returned, so a
   * later start call empties a list returned earlier.
   */
  private val feedItemsScanResult: MutableList<LocalFeedItem> = mutableListOf()

  fun start(remoteFeed: List<RemoteFeedItem>): List<LocalFeedItem> {
    feedItemsScanResult.clear()
    remoteFeed.forEach { remoteFeedItem ->
      try {
        val itemJson = remoteFeedItem.toJson()
        // Only items with a non-empty intellij_platform.product_code become templates; all other
        // items are skipped without logging.
        val code = itemJson["intellij_platform"]
          ?.toObject()
          ?.get("product_code")
          ?.asString("")
        if (!code.isNullOrEmpty()) {
          val intelliJProductCode = IntelliJProductCode(code)
          val existingTemplate = intelliJCodeToTemplate[intelliJProductCode]
          if (existingTemplate != null) {
            val currentQualityValue = existingTemplate["quality"].toObject()["order_value"].toInt(0)
            if (remoteFeedItem.qualityOrder() >= currentQualityValue) return@forEach
          }
          intelliJCodeToTemplate[intelliJProductCode] = itemJson
          // For example, the name "IntelliJ IDEA Ultimate" adds "intellij", "idea" and "ultimate",
          // since each is longer than three characters.
          remoteFeedItem.name.split(" ").filterNot { it.isBlank() }.forEach {
            val name = it.trim().lowercase()
            if (name.length > 3) {
              possibleNames.add(name)
            }
          }
          remoteFeedItem.build.value.lowercase().let { name ->
            if (name.length > 3) {
              possibleNames.add(name)
            }
          }
        }
      } catch (t: Throwable) {
        Logger.error(t, "Cannot scan remote ${remoteFeedItem.applicationType} ${remoteFeedItem.build}: ${t.message}")
      }
    }
    Logger.info("All IntelliJ product does are: ${intelliJCodeToTemplate.keys.joinToString(", ")}")
    Logger.info("All Possible names are: ${possibleNames.joinToString(", ")}")
    // scan must run after the template map is filled, because scanApplicationBuildTxt looks up
    // each detected product code in it.
    scan()
    return feedItemsScanResult
  }

  abstract fun scan()

  /**
   * Returns true when the name contains one of the fixed strings, ignoring case, or when its
   * lowercase form contains any collected name fragment.
   */
  protected fun canBeIntelliJApplicationName(appName: String): Boolean {
    if (appName.contains("JetBrains", ignoreCase = true)) return true
    if (appName.contains("IntelliJ", ignoreCase = true)) return true
    if (appName.contains("Android Studio", ignoreCase = true)) return true
    val lowerName = appName.lowercase()
    return possibleNames.any { name ->
      if (name.length <= 3) return@any false
      return@any lowerName.contains(name)
    }
  }

  /**
   * On macOS only .app bundles are accepted, and build.txt is read from Contents/Resources; on
   * other systems it is read from the directory root. The canonical path is passed on so that a
   * symlinked install is reported at its resolved location.
   */
  protected fun scanApplicationByInstallDir(dirPath: String, windowsUninstall: String? = null) {
    if (dirPath.isEmpty()) return
    val dir = File(dirPath)
    if (!dir.exists()) return
    if (OS.isMac) {
      if (!dirPath.endsWith(".app")) return
      dir.canonicalPath.let {
        scanApplicationBuildTxt(it, File(dir, "Contents/Resources/build.txt").absolutePath)
      }
    } else {
      dir.canonicalPath.let { scanApplicationBuildTxt(it, File(dir, "build.txt").absolutePath, windowsUninstall) }
    }
  }

  private fun scanApplicationBuildTxt(dirPath: String, filePath: String, windowsUninstall: String? = null) {
    val build = File(filePath)
    val exists = build.exists()
    Logger.debug("Checking $filePath: $exists")
    if (!exists) return
    // prevent very long file processing
    if (build.length() > 1024) {
      Logger.warn("$filePath is too big")
      return
    }
    val buildId = try {
      build.readText()
    } catch (t: IOException) {
      Logger.error(t)
      return
    }
    Logger.info(
      "Detected IntelliJ platform app at $dirPath version $buildId"
    )
    val productInfo = build.parentFile / "product-info.json"
    // build.txt is expected to hold code-build, for example "IU-233.11799.241", which splits into
    // "IU" and "233.11799.241"; text with any other number of dashes makes the directory be
    // ignored.
    val buildAndVersion = buildId.split("-")
    if (buildAndVersion.size != 2) return
    // A readable product-info.json takes precedence; otherwise a fallback is built from build.txt,
    // using the build string as both the version and the build number.
    val productInfoObject = (if (productInfo.exists()) {
      try {
        jsonx.decodeFromString(ProductInfo.serializer(), productInfo.readText())
      } catch (t: Throwable) {
        Logger.warn(t, "Failed to read product-info.json")
        null
      }
    } else null)
      ?: ProductInfo(
        name = "",
        version = buildAndVersion[1],
        buildNumber = BuildNumber(buildAndVersion[1]),
        productCode = IntelliJProductCode(buildAndVersion[0])
      )
    if (productInfoObject.name == "DevEco Studio") {
      // Huawei uses same product code
      Logger.debug("Skipping Huawei DevEco Studio, which uses the product code ${productInfoObject.productCode}")
      return
    }
    val template = intelliJCodeToTemplate[productInfoObject.productCode]
    if (template == null) {
      Logger.warn("Failed to find product by code ${productInfoObject.productCode}")
      return
    }
    val jsonMap = template.toMutableMap()
    val packageAsMap = jsonMap["package"].toObject().toMutableMap()
    if (OS.isMac) {
      packageAsMap.put("scan-for-app", false)
    }
    jsonMap.put("version", productInfoObject.version)
    // The major version name is made from the first two version parts, so "2023.3.2" becomes
    // "2023.3". The template's order_value is kept, or 0 if it is absent.
    jsonMap.put("major_version", JsonObject(mapOf(
      "name" to JsonPrimitive(productInfoObject.version.split(".").take(2).joinToString(".")),
      "order_value" to (jsonMap["major_version"].toObject()["order_value"] ?: JsonPrimitive(0))
    )))
    jsonMap.put("build", productInfoObject.buildNumber.value)
    jsonMap.put("package", packageAsMap)
    try {
      val svgIconPath = productInfoObject.svgIconPath
      if (!svgIconPath.isNullOrEmpty()) {
        val icon = build.parentFile / svgIconPath
        if (icon.exists()) {
          // The icon is embedded as a base64 data URL, so the item does not depend on reading the
          // file later.
          jsonMap.put("icon_url", "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(icon.readBytes()))
        }
      }
    } catch (t: Throwable) {
      Logger.info(t, "Failed to read bundled icon")
    }
    val commandRelativeToAppPath = jsonMap["package"].toObject()["command"].asString("")
    if (commandRelativeToAppPath.isNotEmpty()) {
      // On macOS a command such as "Foo.app/Contents/MacOS/foo" has its leading bundle name
      // dropped, giving "Contents/MacOS/foo", so that it resolves inside the detected bundle
      // directory.
      val command = if (OS.isMac && dirPath.endsWith(".app")) {
        val path = Paths.get(commandRelativeToAppPath)
        if (path.nameCount > 1 && path.first().name.endsWith(".app")) {
          path.subpath(1, path.nameCount).toString()
        } else commandRelativeToAppPath
      } else {
        commandRelativeToAppPath
      }
      // If the template names a command and that file is missing from the install directory,
      // nothing is reported for the directory.
      if (!File(dirPath, command).isFile) {
        Logger.info("Detected application $buildId ($dirPath) does not contain executable file at $commandRelativeToAppPath")
        return
      }
    }
    // A given uninstaller path is used only if it exists; otherwise bin/Uninstall.exe under the
    // install directory is tried. A missing uninstaller only produces a warning, and only on
    // Windows.
    val windowsUninstallFile = windowsUninstall?.let { File(it) }?.takeIf { it.exists() } ?: File(dirPath) / "bin" / "Uninstall.exe"
    if (OS.isWindows && !windowsUninstallFile.exists()) {
      Logger.warn("Detected application without bin/Uninstall.exe at $dirPath")
    }
    val detected = LocalFeedItem.detectedApplication(
      baseItem = jsonMap.json(),
      installPath = dirPath,
      channel = locals.getChannel(
        File(dirPath),
        ApplicationType(template["id"].asString()),
        "LOCAL${productInfoObject.buildNumber}",
        true
      ),
      windowsUninstallerFile = if (windowsUninstallFile.exists()) windowsUninstallFile.canonicalPath else null
    )
    Logger.info("Detected $detected at $dirPath")
    feedItemsScanResult.add(detected)
  }

  /**
   * Lets subclasses add items they built themselves; items that fail isValid are logged and
   * dropped.
   */
  protected fun addFeedItem(item: LocalFeedItem) {
    if (item.isValid()) {
      feedItemsScanResult.add(item)
    } else {
      Logger.error("Invalid detected item $item")
    }
  }
}
