// Stand-ins for the servers this machine lacks, started by one command (see the README):
//   mvn -B -q compile exec:java -Dexec.mainClass=standin.StandInsKt -Dexec.args="--port 8890 --data stubs/standin/data"
// They answer for the real host names (the hosts below) on 127.0.0.1: the program reaches them
// through its proxy settings (HTTP proxy 127.0.0.1:<port>) and trusts them through the JVM trust
// store <data>/truststore.p12 that the run command names. The same routes are also served over
// plain HTTP on <port>+1, for servers whose address the user types (Space). Routes:
//   download.jetbrains.com  /toolbox/feeds/v1/<name>.feed.xz.signed, /toolbox/tools/<file>, /toolbox/patches/<file>, /toolbox/po/<file> (FeedServer)
//   www.jetbrains.com /config/JetBrainsAccount.xml; any host: /oauth2/auth, /oauth2/token, /api/login,
//   /api/login/token, /api/login/refresh, /oauth/auth, /oauth/token; account.jetbrains.com /oauth2/ide/callback (SignIn)
//   /api/machine-config, /api/users/me (the enterprise server: its machine config names https://127.0.0.1:<port>+2
//   and the stand-in CA, and is also written to <data>/enterprise-config.json for the app's data directory)
//   any other path P: the file <data>/files/P.json or <data>/files/P (':' read as '_'); under /api/ a token
//   from the sign-in is needed, except for /api/toolbox/version. These files answer for the enterprise
//   server (version, tools filter, tools settings, plugins) and a Space server (healthcheck, profile,
//   organization, projects).
// TLS is also served directly on <port>+2 (https://127.0.0.1:<port>+2), e.g. as the enterprise server URL.
package standin

import com.jetbrains.tbe.config.machine.TbeMachineConfigCertificates
import fi.iki.elonen.NanoHTTPD
import java.io.File
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

val standInHosts = listOf("download.jetbrains.com", "www.jetbrains.com", "oauth.account.jetbrains.com", "account.jetbrains.com", "localhost", "127.0.0.1")

class StandIns(private val dataDir: File, port: Int) {
    val certificates = Certificates(dataDir.apply { mkdirs() })
    val feeds = FeedServer(dataDir, certificates, "https://download.jetbrains.com") { "https://127.0.0.1:${https.listeningPort}" }

    val signIn = SignIn(certificates.issue("Stand-in sign-in").first)

    private val https = App(if (port == 0) 0 else port + 2).apply { makeSecure(certificates.serverContext(standInHosts).serverSocketFactory, null) }
    private val http = App(if (port == 0) 0 else port + 1)
    private val proxy: ConnectProxy

    init {
        https.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
        http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
        proxy = ConnectProxy(port, https.listeningPort, http.listeningPort).also { it.start() }
        File(dataDir, "enterprise-config.json").writeText(machineConfig())
    }

    fun machineConfig(): String = buildJsonObject {
        put("tbeServerUrl", "https://127.0.0.1:${https.listeningPort}")
        put("companyName", File(dataDir, "files/company.txt").takeIf { it.isFile }?.readText()?.trim() ?: "Example Company")
        putJsonArray("httpsTrustStore") { add(TbeMachineConfigCertificates.saveCertificatePem(certificates.caCert)) }
    }.toString()

    val proxyPort get() = proxy.port
    val httpPort get() = http.listeningPort

    fun stop() {
        proxy.stop(); https.stop(); http.stop()
    }

    private inner class App(port: Int) : NanoHTTPD("127.0.0.1", port) {
        override fun serve(session: IHTTPSession): Response = try {
            route(session.uri, session.headers["range"]) ?: route(session) ?: newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found: ${session.uri}")
        } catch (e: Exception) {
            newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString())
        }.apply {
            // a HEAD answer keeps its Content-Length but sends no body (NanoHTTPD would send it)
            if (session.method == Method.HEAD) data = java.io.ByteArrayInputStream(ByteArray(0))
        }

        private fun route(path: String, range: String?): Response? = when {
            path.startsWith("/toolbox/feeds/v1/") && path.endsWith(".feed.xz.signed") ->
                bytes(feeds.signedFeed(path.substringAfterLast('/')), "application/octet-stream")
            path.startsWith("/toolbox/tools/") -> file(feeds.toolsDir, path.removePrefix("/toolbox/tools/"), range)
            path.startsWith("/toolbox/po/") -> file(feeds.poDir, path.removePrefix("/toolbox/po/"), range)
            path.startsWith("/toolbox/patches/") -> file(feeds.patchesDir, path.removePrefix("/toolbox/patches/"), range)
            else -> null
        }

        private fun route(session: IHTTPSession): Response? {
            val path = session.uri
            val query = session.parameters.mapValues { it.value.firstOrNull().orEmpty() }
            return when {
                path == "/config/JetBrainsAccount.xml" -> newFixedLengthResponse(Response.Status.OK, "application/xml", signIn.jbaConfig())
                path == "/oauth2/ide/callback" ->
                    newFixedLengthResponse(Response.Status.OK, MIME_HTML, "<html><body>Paste this into the program: <pre>${session.queryParameterString}</pre></body></html>")
                session.method == Method.GET && path in listOf("/oauth2/auth", "/api/login", "/oauth/auth") -> {
                    val (location, page) = signIn.authorize(path, query)
                    if (location == null) newFixedLengthResponse(Response.Status.OK, MIME_HTML, page)
                    else newFixedLengthResponse(Response.Status.REDIRECT, MIME_PLAINTEXT, "").apply { addHeader("Location", location) }
                }
                session.method == Method.POST && path in listOf("/oauth2/token", "/api/login/token", "/api/login/refresh", "/oauth/token") -> {
                    val body = session.inputStream.readNBytes(session.headers["content-length"]?.toInt() ?: 0).decodeToString()
                    signIn.token(SignIn.params(body, session.headers["content-type"]))
                        ?.let { newFixedLengthResponse(Response.Status.OK, "application/json", it.toString()) }
                        ?: newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json", """{"error":"invalid_grant"}""")
                }
                path == "/api/machine-config" -> newFixedLengthResponse(Response.Status.OK, "application/json", machineConfig())
                // This 401 carries no WWW-Authenticate header, which HTTP requires with that
                // status.
                path.startsWith("/api/") && path != "/api/toolbox/version" && user(session) == null ->
                    newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "A token is needed")
                path == "/api/users/me" -> user(session)!!.let { email ->
                    newFixedLengthResponse(Response.Status.OK, "application/json", buildJsonObject {
                        put("id", signIn.userId(email)); put("name", email.substringBefore('@')); put("email", email)
                    }.toString())
                }
                else -> {
                    // a request body (the tool settings query) is read, so the next request on the connection parses
                    session.inputStream.skipNBytes(session.headers["content-length"]?.toLong() ?: 0)
                    val name = "files" + path.replace(':', '_')
                    File(dataDir, "$name.json").takeIf { it.isFile }?.let { newFixedLengthResponse(Response.Status.OK, "application/json", it.readText()) }
                        ?: File(dataDir, name).takeIf { ".." !in path }?.let { file(it.parentFile, it.name) }
                }
            }
        }

        private fun user(session: IHTTPSession) = session.headers["authorization"]?.removePrefix("Bearer ")?.let { signIn.accessTokens[it] }

        private fun bytes(data: ByteArray, mime: String) = newFixedLengthResponse(Response.Status.OK, mime, data.inputStream(), data.size.toLong())

        /** A file, or with a "bytes=N-" range (a resumed download) its rest from byte N. */
        private fun file(dir: File, name: String, range: String? = null): Response? {
            val file = File(dir, name).takeIf { it.isFile && it.parentFile.canonicalFile == dir.canonicalFile } ?: return null
            val mime = if (name.endsWith(".html")) "text/html" else if (name.endsWith(".po")) "text/plain; charset=utf-8" else "application/octet-stream"
            // Only the open form "bytes=N-" is honoured. A closed range such as "bytes=N-M", a
            // suffix or multiple ranges, or N of 0 or past the end, gets the whole file with 200.
            // HTTP lets a server ignore Range in this way, but a real download server would
            // normally serve those ranges.
            val from = range?.let { Regex("""bytes=(\d+)-""").matchEntire(it) }?.groupValues?.get(1)?.toLongOrNull()?.takeIf { it in 1 until file.length() }
                ?: return newFixedLengthResponse(Response.Status.OK, mime, file.inputStream(), file.length())
            return newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, file.inputStream().apply { skipNBytes(from) }, file.length() - from)
                .apply { addHeader("Content-Range", "bytes $from-${file.length() - 1}/${file.length()}") }
        }
    }
}

fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
    val data = File(options["--data"] ?: "stubs/standin/data")
    val standIns = StandIns(data, options["--port"]?.toInt() ?: 8890)
    println("Stand-ins running. Proxy: 127.0.0.1:${standIns.proxyPort}, plain HTTP: http://127.0.0.1:${standIns.httpPort}")
    println("Trust store for the program's JVM: ${standIns.certificates.trustStore.absolutePath} (password changeit)")
    println("Program settings (.settings.json in its data directory): \"proxy\": {\"enabled\": true, \"type\": \"HTTP\", \"host\": \"127.0.0.1\", \"port\": ${standIns.proxyPort}}")
    println("Enterprise config for the program's data directory: ${File(data, "enterprise-config.json").absolutePath}")
    Thread.currentThread().join()
}
