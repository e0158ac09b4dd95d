/*
 * Posts a notification to a locally running IDE and turns its HTTP reply into an
 * update-notification response. postNotificationToIntelliJServer resolves the IDE's address, asks
 * the connector for a response, checks the status code and body, reads the body text through
 * readResponseString and decodes it as JSON. A missing address, no connection, a non-200 status,
 * an absent or empty body, interruption, or an exception inside the read-and-decode block ends in
 * null rather than a thrown error.
 */
package com.jetbrains.toolbox.intellij.notification.processor

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.IntelliJApiNotification
import com.jetbrains.toolbox.datamodel.IntelliJApiUpdateNotificationResponse
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.intellij.IntellijAddressParser
import com.jetbrains.toolbox.intellij.notification.toDebugMessage
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.yield
import org.tinylog.kotlin.Logger

class IdeResponseManager
constructor(
  private val ideConnector: IdeConnector,
  private val intellijAddressParser: IntellijAddressParser
) {

  /**
   * Sends the specified notification data to a local IDE, processes the resulting response
   * and returns the update operation result for this notification.
   */
  suspend fun postNotificationToIntelliJServer(
    ideItem: LocalFeedItem,
    path: String,
    data: IntelliJApiNotification
  ): IntelliJApiUpdateNotificationResponse? {
    val debugItemDescription = ideItem.toDebugMessage()
    val info = intellijAddressParser.parseIntelliJLocalAddress(ideItem) ?: return null
    val ideUrl = info.baseUrl

    val ideResponse = ideConnector.connect(ideItem, path, data, info) ?: return null
    // use closes the response when the block ends, whether it returns or throws.
    ideResponse.use {
      // Lets a cancelled coroutine stop here, before the blocking read starts.
      yield()
      // Runs the blocking read so that cancelling the coroutine interrupts this thread, which
      // readResponseString checks.
      return runInterruptible {
        try {
          if (ideResponse.code != 200) {
            Logger.warn {
              "IDE $debugItemDescription has returned an invalid response code on $ideUrl: ${ideResponse.code} ${ideResponse.message}"
            }
            return@runInterruptible null
          }

          val body = ideResponse.body
          if (body == null) {
            Logger.warn {
              "IDE $debugItemDescription has not returned a body in the response code on $ideUrl"
            }
            return@runInterruptible null
          }
          val responseString = body.use { response ->
            response.byteStream().use { responseStream ->
              readResponseString(responseStream)
            }
          } ?: return@runInterruptible null

          val updateNotificationResponse =
            jsonx.decodeFromString(IntelliJApiUpdateNotificationResponse.serializer(), responseString)
          Logger.info {
            "IDE $debugItemDescription server notification triggered from $ideUrl: $updateNotificationResponse"
          }

          return@runInterruptible updateNotificationResponse
        } catch (e: Exception) {
          val message = "IDE $debugItemDescription server connection to $ideUrl cancelled: ${e.message}"
          Logger.info { message }
          Logger.debug(e, message)
          return@runInterruptible null
        }
      }
    }
  }

  // reads the whole response, skipping any leading spaces, and returns the resulting string.
  // Returns null when the stream is empty or the thread has been interrupted.
  private fun readResponseString(stream: InputStream): String? {
    var r: Int
    // Only the space character is skipped, not tabs or newlines; for "  {}" two spaces are
    // consumed and r holds '{'.
    do {
      if (Thread.currentThread().isInterrupted) {
        Logger.debug("${Thread.currentThread()} was interrupted")
        return null
      }
      r = stream.read()
    } while (r == ' '.code)
    // A negative value means end of stream, reached either at once or after nothing but spaces.
    if (r < 0) {
      return null
    }
    if (Thread.currentThread().isInterrupted) {
      return null
    }

    val output = ByteArrayOutputStream()
    // The first non-space byte was already consumed by read, so it is written first to keep the
    // body whole.
    output.write(r)
    stream.copyTo(output)
    return output.toString(Charsets.UTF_8)
  }
}
