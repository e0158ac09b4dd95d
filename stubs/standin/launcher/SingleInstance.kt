// Stand-in for the native launcher's single-instance handling, which the program expects from its
// host: the first start listens on a loopback port (written to .launcher-port in the app data
// directory); a later start hands its arguments (jetbrains:// URLs, switches) to that instance's
// AppNativeApi.handleMessageFromSecondInstance and ends.
package standin.launcher

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.entry.AppNativeApi
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

object SingleInstance {
    private val portFile: File get() = File(StandardPaths.appLocalDataLocationFile, ".launcher-port")

    /** True when a running instance took the arguments, so this start should end. */
    fun forward(args: Array<String>): Boolean = runCatching {
        Socket(InetAddress.getLoopbackAddress(), portFile.readText().trim().toInt()).use { socket ->
            socket.getOutputStream().bufferedWriter().apply { args.forEach { write(it.replace("\n", " ") + "\n") }; write("\n"); flush() }
            socket.getInputStream().bufferedReader().readLine()
            true
        }
    }.getOrDefault(false)

    /** Serves later starts for the life of this process. */
    fun listen(api: AppNativeApi) {
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        portFile.parentFile.mkdirs()
        portFile.writeText(server.localPort.toString())
        thread(isDaemon = true, name = "second-instance") {
            while (true) runCatching {
                server.accept().use { socket ->
                    val reader = socket.getInputStream().bufferedReader()
                    val args = generateSequence { reader.readLine()?.takeIf { it.isNotEmpty() } }.toList().toTypedArray()
                    socket.getOutputStream().bufferedWriter().apply { write(api.handleMessageFromSecondInstance(args) + "\n"); flush() }
                }
            }
        }
    }
}
