/*
 * Builds the loopback address and token that a locally installed IntelliJ-platform product uses
 * for notifications. The token and the port file path come from system properties in the product's
 * channel VM options, and the port comes from that file. A missing property, an unreadable file or
 * a failed settings lookup yields null rather than an exception.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.IntelliJSettings
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.VmOptionsEditor
import java.nio.file.Files
import java.nio.file.Path
import kotlin.text.Charsets
import kotlinx.datetime.Instant

object IntellijAddressParser {

  data class IntelliJLocalAddressInfo(val baseUrl: String, val token: String, val lastModified: Instant)

  fun parseIntelliJLocalAddress(localItem: LocalFeedItem): IntelliJLocalAddressInfo? {
    if (localItem.feedItem.intelliJPlatform == null) {
      return null
    }
    val vmOptions: VmOptionsEditor = runCatching { IntelliJSettings.getChannelVmOptions(localItem) }.getOrElse { _ ->
      return null
    }
    val token = vmOptions.getSystemProperty("toolbox.notification.token")?.takeIf { it.isNotBlank() } ?: return null
    val portFile = vmOptions.getSystemProperty("toolbox.notification.portFile")?.takeIf { it.isNotBlank() } ?: return null
    val portFilePath = Path.of(portFile)
    val port = runCatching {
      Files.readString(portFilePath, Charsets.UTF_8).trim().toInt()
    }.getOrNull() ?: return null
    /**
     * Ports below 100 or above 65535 are rejected, including zero or negative numbers read from
     * the file.
     */
    if (port !in (100..65535)) return null

    /**
     * The timestamp is the port file's modification time; File.lastModified returns 0 when it
     * cannot be read.
     */
    return IntelliJLocalAddressInfo(
      "http://127.0.0.1:$port", token, Instant.fromEpochMilliseconds(portFilePath.toFile().lastModified())
    )
  }

}
