/*
 * Drives IdeResponseManager against a local NanoHTTPD server that stands in for a running IDE.
 * runningIde lays out a channel folder with a build directory, a port file and a vmoptions file.
 * The manager finds the port and an optional token through the vmoptions file. The server records
 * each request's path, authorization header and body, and always answers with the same JSON. The
 * tests check the request built from an update notification and the parsed answer. They also check
 * that no request is made without a token.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.IntelliJApiNotification
import com.jetbrains.toolbox.datamodel.IntelliJApiUpdateNotificationResponse
import com.jetbrains.toolbox.datamodel.NotificationPayload
import com.jetbrains.toolbox.datamodel.Update
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.intellij.notification.processor.IdeConnector
import com.jetbrains.toolbox.intellij.notification.processor.IdeResponseManager
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.createTempDirectory
import kotlin.test.*
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class IdeResponseManagerTest {
    private val root = createTempDirectory("ide").toFile()
    /**
     * Requests recorded on the server's threads. The copy-on-write list lets the test thread read
     * them without further locking.
     */
    private val requests = CopyOnWriteArrayList<Triple<String, String?, String?>>()
    /**
     * Port 0 lets the system choose a free port, which is read back through listeningPort.
     */
    private val ide = object : NanoHTTPD("127.0.0.1", 0) {
        override fun serve(session: IHTTPSession): Response {
            val body = HashMap<String, String>()
            // parseBody places a POST body under the postData key of the map.
            session.parseBody(body)
            requests += Triple(session.uri, session.headers["authorization"], body["postData"])
            return newFixedLengthResponse(Response.Status.OK, "application/json", """{"status":"accepted","pid":4242}""")
        }
    }.apply { start(NanoHTTPD.SOCKET_READ_TIMEOUT, false) }

    private fun runningIde(token: String?): LocalFeedItem {
        val appDir = File(root, "ch-0/241.1").apply { mkdirs() }
        // The port file holds the server's port, and the vmoptions line points to this file.
        val portFile = File(root, "port").apply { writeText("${ide.listeningPort}\n") }
        // When token is null the token line is left out; the second test uses this case.
        File(root, "ch-0/241.1.vmoptions").writeText(
            listOfNotNull(token?.let { "-Dtoolbox.notification.token=$it" }, "-Dtoolbox.notification.portFile=${portFile.path}").joinToString("\n"))
        val feedItem = jsonx.decodeFromString(RemoteFeedItem.serializer(), """{"id":"IDEA-U","name":"IntelliJ IDEA","version":"2024.1","build":"241.1",
            "intellij_platform":{},"package":{"os":"linux","type":"tar.gz","url":"https://host/idea.tar.gz","size":1}}""")
        // Builds a local item whose channel directory and install paths match the files written
        // above.
        return LocalFeedItem(feedItem, LocalChannel(false, File(root, "ch-0"), ApplicationType("IDEA-U"), "ch-0", false), appDir.path, appDir.path)
    }

    private val update = IntelliJApiNotification(BuildNumber("241.2"), "2024.1.1", NotificationPayload(update = Update(BuildNumber("241.2"), "2024.1.1")))

    @AfterTest
    fun cleanup() {
        ide.stop()
        root.deleteRecursively()
    }

    @Test
    fun `a running IDE found through its vmoptions gets the update notification and its answer is read`() = runBlocking {
        val answer = IdeResponseManager(IdeConnector(), IntellijAddressParser).postNotificationToIntelliJServer(runningIde("secret"), "update-notification", update)

        assertEquals(IntelliJApiUpdateNotificationResponse("accepted", 4242), answer)
        val (path, authorization, body) = requests.single()
        assertEquals("/api/toolbox/update-notification", path)
        // The token from vmoptions goes into the authorization header after a "toolbox" prefix.
        assertEquals("toolbox secret", authorization)
        val payloadUpdate = jsonx.parseToJsonElement(body!!).jsonObject["payload"]!!.jsonObject["update"]!!.jsonObject
        assertEquals("241.2", payloadUpdate["buildNumber"]!!.jsonPrimitive.content)
        assertEquals("2024.1.1", payloadUpdate["ide"]!!.jsonPrimitive.content)
    }

    @Test
    fun `an IDE without a notification token is not contacted`() = runBlocking {
        assertNull(IdeResponseManager(IdeConnector(), IntellijAddressParser).postNotificationToIntelliJServer(runningIde(null), "update-notification", update))
        assertTrue(requests.isEmpty())
    }
}
