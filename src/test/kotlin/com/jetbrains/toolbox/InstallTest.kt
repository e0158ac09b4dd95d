/*
 * Runs the install pipeline end to end against a loopback HTTP server that serves one tar.gz built
 * when the test object is created. The first test uses the installer action directly. Another uses
 * the local-applications layer, which allocates channels and refreshes the local feed. The last
 * test connects the full application manager, the link handler and statistics, then reads the
 * event log back to check what each tool action recorded. The server honours open-ended Range
 * requests and records every start offset it receives. Collaborators that a path must never reach
 * are reflective proxies that throw on any call.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.fus.reporting.model.lion4.LogEvent
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.fake
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelBuilder
import com.jetbrains.toolbox.datamodel.ModelHolder
import com.jetbrains.toolbox.datamodel.ProxySettings
import com.jetbrains.toolbox.datamodel.ProxyType
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteChecksum
import com.jetbrains.toolbox.manager.tool.ToolUninstaller
import com.jetbrains.toolbox.managers.CacheManagerImpl
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.builtins.ListSerializer
import okio.Path.Companion.toOkioPath
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import name.kropp.kotlinx.gettext.I18n
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Installs a build from a tar.gz that a local HTTP server serves, as the installer downloads it. */
class InstallTest {
    /**
     * Holds the archive sources, installed apps, cache files and event logs for one test object.
     */
    private val tmp = Files.createTempDirectory("core-a").toFile().apply { deleteOnExit() }
    /**
     * The archive is built once with the system tar, so a tar executable must be on the PATH. Its
     * top folder ide-1.0 is the one level that stripDirectories = 1 removes, which leaves
     * bin/ide.sh directly under the install target.
     */
    private val archive: ByteArray = run {
        val src = File(tmp, "src").apply { File(this, "ide-1.0/bin").mkdirs() }
        File(src, "ide-1.0/bin/ide.sh").writeText("echo ide")
        val out = File(tmp, "ide.tar.gz")
        ProcessBuilder("tar", "-czf", out.path, "ide-1.0").directory(src).start().waitFor(30, TimeUnit.SECONDS)
        out.readBytes()
    }
    /**
     * Start offsets of the requests the server receives, in arrival order. A request without a
     * Range header adds null.
     */
    private val ranges = mutableListOf<Int?>()
    /**
     * Port 0 lets the OS choose a free port. URLs read the real port from server.address, and a
     * backlog of 0 means the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val from = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt()
            ranges += from
            // Example: for a 1000-byte archive and "bytes=500-", bytes 500..999 are sent with
            // status 206 and Content-Range "bytes 500-999/1000".
            val body = archive.copyOfRange(from ?: 0, archive.size)
            if (from != null) exchange.responseHeaders.add("Content-Range", "bytes $from-${archive.size - 1}/${archive.size}")
            // For HEAD, -1 as the length tells HttpServer that no body follows, but the status and
            // headers are still sent.
            exchange.sendResponseHeaders(if (from != null) 206 else 200, if (exchange.requestMethod == "HEAD") -1 else body.size.toLong())
            if (exchange.requestMethod != "HEAD") exchange.responseBody.use { it.write(body) }
            exchange.close()
        }
        start()
    }

    /**
     * Stops the server with no delay after each test, which releases its port.
     */
    @AfterTest
    fun stop() = server.stop(0)

    /**
     * The install location is the temp directory and the proxy is disabled, so downloads go
     * straight to the loopback server.
     */
    private val settings = object : SettingsManager {
        override val coroutineContext: CoroutineContext = SupervisorJob()
        override var proxyPassword = ""
        override val settings = MutableStateFlow(SelfSettings(install_location = tmp.path, proxy = ProxySettings(type = ProxyType.DISABLED)))
    }
    /**
     * Creates an implementation of interface T whose every method throws with that method's name.
     * A test therefore fails loudly if the path under test calls a collaborator it is not meant to
     * use. Java proxies require T to be an interface.
     */
    private inline fun <reified T> unused(): T = Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> error("${m.name} is not expected") } as T

    /**
     * Created on first use and then shared by everything in this test object, including the
     * local-applications layers built in the tests.
     */
    private val downloads by lazy { DownloadManagerImpl(settings, CertificateManagerImpl(settings, UIGlobalState()), UIGlobalState()) }
    /**
     * Lowercase hex SHA-256 of the archive, two digits per byte, in the form the remote item's
     * checksum carries.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(archive).joinToString("") { "%02x".format(it) }

    /**
     * The handler ignores the request path, so every build name downloads the same archive. Only
     * the checksum passed in decides whether verification succeeds.
     */
    private fun served(build: String, sha256: String = sha) = CoreTestData.remoteItem(build, size = archive.size.toLong(), checksums = listOf(RemoteChecksum("sha-256", sha256)), stripDirectories = 1)
        .let { it.copy(`package` = it.`package`.copy(url = "http://${InetAddress.getLoopbackAddress().hostName}:${server.address.port}/ide-$build.tar.gz")) }

    /**
     * Each build installs into its own apps/<build> folder, with the feed marker at .feed inside
     * it. Returns the installer's result paired with that folder.
     */
    private fun install(sha256: String, build: String): Pair<InstallResult, File> = runBlocking {
        val item = served(build, sha256)
        val target = File(tmp, "apps/$build").apply { mkdirs() }
        ApplicationInstallerAction(
            item, null, target, File(target, ".feed"), CoreTestData.progress(), downloads, unused<AccountManager>(), unused<I18n>(), emptyList()
        ).start() to target
    }

    @Test
    fun buildIsDownloadedVerifiedAndExtracted() {
        val (result, target) = install(sha, "1.0")
        assertEquals(InstallOutcome.SUCCEEDED, result.details, result.errorString)
        assertEquals("echo ide", File(target, "bin/ide.sh").readText())
        // The .feed marker records the installed item, so its JSON holds the quoted build string.
        assertTrue(File(target, ".feed").readText().contains("\"1.0\""))

        // A checksum of the right length that differs from the archive's hash must fail the
        // install with a checksum error and keep the caught exception as the cause.
        val (failed, _) = install("0".repeat(64), "2.0")
        assertEquals(InstallOutcome.FAILED, failed.details)
        assertTrue(failed.errorString.contains("Wrong checksum"), failed.errorString)
        assertNotNull(failed.errorCause, "the caught failure is kept as the cause")
    }

    @Test
    fun newChannelIsAllocatedAndTheBuildInstalledIntoIt() = runBlocking {
        val locals = LocalApplications(
            LocalApplicationsFeed(settings, UIGlobalState(), unused(), unused()),
            object : DetectedApplicationsFeed(unused()) {
                override fun detectedItems(locals: LocalChannelProvider) = emptyList<LocalFeedItem>()
            },
            downloads, ChannelSettingsManager(), unused<AccountManager>(), unused<ToolUninstaller>(),
            CacheManagerImpl(File(tmp, "local_items.json").toOkioPath(), ListSerializer(LocalFeedItem.serializer()), defaultValue = emptyList()),
            unused<I18n>(),
        )
        val item = InstallItem(null, served("1.0"), null)
        val progress = CoreTestData.progress()
        // The first free id is ch-0. While ch-0 is still being installed it counts as taken, so
        // the next allocation returns ch-1.
        val channel = locals.allocNewChannel(item, progress)
        assertEquals("ch-0", channel.channelId)
        assertEquals("ch-1", locals.allocNewChannel(item, CoreTestData.progress()).channelId, "a channel being installed is taken")

        // An empty patch list means no patches are applied, and the outcome says so.
        val (installed, patches) = locals.install(item, channel, progress, emptyList())
        assertEquals(PatchOutcome.NO_PATCHES, patches)
        // Installed builds are laid out as install root / apps / application type / channel /
        // build.
        assertEquals(File(tmp, "apps/IDEA-U/ch-0/1.0").canonicalPath, File(installed.installDir).canonicalPath)
        assertTrue(File(installed.installDir, "bin/ide.sh").isFile)
        // The installed item appears in localItems only after the local feed is refreshed.
        locals.updateLocalFeed()
        assertEquals(listOf(installed.installDir), locals.localItems.value.map { it.installDir })
    }

    @Test
    fun interruptedDownloadIsResumedFromWhereItStopped() = runBlocking {
        val item = served("3.0")
        // Leaves the first half of the archive in the file, as a download that stopped midway
        // would.
        val file = File(tmp, "partial.tar.gz").apply { writeBytes(archive.copyOfRange(0, archive.size / 2)) }
        // The file downloader runs inside a session context that the download manager creates.
        val result = kotlinx.coroutines.withContext(downloads.createSession()) {
            downloads.fileDownloader.getFile(item.`package`.url, file, archive.size.toLong(), CoreTestData.progress(), null)
        }
        assertTrue(result is DownloadResult.Downloaded, "$result")
        // The server received exactly one request, asking for bytes from size / 2 onward, so the
        // half already on disk was kept and only the rest was fetched.
        assertEquals(listOf<Int?>(archive.size / 2), ranges)
        // The fetched bytes, appended to the partial file, rebuild the archive byte for byte.
        assertTrue(archive.contentEquals(file.readBytes()))
    }

    @Test
    fun linkInstallsAndSkippedBuildInstalledLeavesTheSkippedListAndEachToolActionIsLogged() = runBlocking {
        val remotes = object : RemoteApplicationsAccess {
            // one build per major version: the model keeps only the newest of each
            override val remoteFeed = MutableStateFlow(RemoteFeed(listOf(1, 2).map { served("$it.0").copy(majorVersion = ApplicationMajorVersion("$it", it)) }, emptyList(), emptyList(), emptyMap()))
            // Refreshing leaves the feed exactly as it was set.
            override suspend fun updateRemoteFeed() {}
        }
        // Every translation returns its first argument, so messages stay as their source strings.
        val i18n = fake<I18n> { _, args -> args[0] }
        val channels = ChannelSettingsManager()
        val locals = LocalApplications(
            LocalApplicationsFeed(settings, UIGlobalState(), unused(), unused()),
            object : DetectedApplicationsFeed(remotes) {
                override fun detectedItems(locals: LocalChannelProvider) = emptyList<LocalFeedItem>()
            },
            downloads, channels, unused<AccountManager>(), unused<ToolUninstaller>(),
            CacheManagerImpl(File(tmp, "local_items.json").toOkioPath(), ListSerializer(LocalFeedItem.serializer()), defaultValue = emptyList()),
            i18n,
        )
        val history = LocalApplicationsHistoryHolderImpl()
        val models = ModelHolder(
            locals, remotes, channels, ApplicationManagerModelBuilder(settings, channels, history, locals, emptyList()),
            object : ApplicationFilter() { override fun accept(applicationType: ApplicationType) = true },
        )
        val storage = StorageManagerImpl(File(tmp, ".storage.json"))
        val progresses = ProgressManager()
        // The logger writes one JSON event per line to events.log, which the end of the test
        // parses.
        val events = FeatureUsageLogger(File(tmp, "events.log"), "TBA", "2.0.1", "device-1")
        val active = LocalApplicationsActiveHandler(channels, history)
        // The statistics manager's last collaborator answers getLogger with the file logger above
        // and answers any other call with false.
        val statistics = StatisticsManagerImpl(fake(), settings, fake { name, _ -> if (name == "getLogger") events else false })
        val manager = ApplicationManagerImpl(
            locals, remotes, fake(), history, models, fake(), progresses, ApplicationPendingActions(progresses), channels, settings, storage, downloads, channels, listOf(channels),
            active, emptyList(), statistics, fake(),
            BackgroundTaskScheduler(downloads), fake { name, _ -> if (name == "getAuthEvent") MutableSharedFlow<AuthEvent>() else Unit },
            ApplicationsRefresher(locals, remotes, models, storage, fake(), fake(), fake(), i18n), UIGlobalState(), i18n,
        )
        val links = JetBrainsProtocolHandler(listOf(manager), statistics)
        // An install started by a link is recorded with external_trigger set to true.
        links.handle("jetbrains://toolbox/install?id=IDEA-U&build=1.0")
        // Build 9.9 is not in the feed, so handling the link throws ResultException, and the
        // attempt is logged as an unsuccessful handle.
        assertFailsWith<ResultException> { links.handle("jetbrains://toolbox/install?id=IDEA-U&build=9.9") }
        val installed = locals.localItems.value.single()
        locals.installingItems.first { it.isEmpty() } // the channel stops counting as installing in the background
        // Rebuilds the model now so that it contains the item just installed.
        models.doExplicitRequest(ModelUpdateReason.LOCAL_FEED_UPDATED)

        val ide = ApplicationType("IDEA-U")
        // Skipping puts 2.0, the channel's pending update, on the channel's skipped list, so no
        // update is offered, as the next assertion checks.
        manager.skipDefaultUpdateItem(ide, "ch-0")
        models.doExplicitRequest(ModelUpdateReason.CHANNEL_SETTINGS_UPDATED) // the skip's own rebuild runs in the background
        assertEquals(null, models.model.value.findLocalEntry(ide, "ch-0")!!.getDefaultUpdateItem(), "2.0 is skipped")
        // Updating anyway installs 2.0 and also empties the skipped list.
        manager.updateApplication(ide, "ch-0")
        assertEquals(emptyList(), channels.loadChannelSettings(installed)!!.filter.skipped)
        // Rolling back returns the channel to 1.0. Because the skipped list is now empty, 2.0 is
        // offered again.
        manager.rollbackApplication(ide, "ch-0")
        assertEquals(BuildNumber("2.0"), models.model.value.findLocalEntry(ide, "ch-0")!!.getDefaultUpdateItem()?.remoteItem?.build, "offered again")
        manager.uninstallApplication(ide, "ch-0")

        // Each line becomes its event id paired with its data, with every primitive read as text.
        // The "id" entry is removed from each data map so that the comparison ignores it.
        val logged = File(tmp, "events.log").readLines().map { Json.decodeFromString(LogEvent.serializer(), it).event }
            .map { it.id to it.data.mapValues { (_, v) -> (v as JsonPrimitive).content } - "id" }
        // The install event comes before the handle event of the same link, so a link's handle
        // event is written only after its action has finished.
        assertEquals(
            listOf(
                "install" to mapOf("product" to "IDEA-U", "stage" to "finished", "build" to "1.0", "result" to "succeeded", "external_trigger" to "true"),
                "handle" to mapOf("host" to "toolbox", "successful" to "true"),
                "handle" to mapOf("host" to "toolbox", "successful" to "false"),
                "skip.update" to mapOf("product" to "IDEA-U", "from" to "1.0", "to" to "2.0"),
                "update" to mapOf("product" to "IDEA-U", "result" to "succeeded", "stage" to "finished", "from" to "1.0", "to" to "2.0",
                    "is_auto_update" to "false", "is_update_all" to "false", "patch_details" to "no patches"),
                "rollback" to mapOf("product" to "IDEA-U", "result" to "succeeded", "from" to "2.0", "to" to "1.0"),
                "uninstall" to mapOf("product" to "IDEA-U", "result" to "succeeded", "build" to "1.0", "manually_installed" to "false"),
            ),
            logged,
        )
    }
}
