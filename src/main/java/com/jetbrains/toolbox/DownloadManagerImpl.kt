/*
 * Keeps one shared download session and the directory that downloads land in. createSession
 * returns the cached session while it is still reachable. Otherwise it builds a new one from the
 * current certificate context and download directory, and caches it weakly. Collectors started in
 * init drop that cache whenever settings or certificates emit, so the next call picks up the new
 * values. On systems other than macOS, changing the install directory force-deletes the download
 * folder under the previous directory.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.FileDownloader
import java.io.File
import java.lang.ref.WeakReference
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class DownloadManagerImpl(
    private val settingsManager: SettingsManager,
    private val certificateManager: CertificateManager,
    private val uiGlobalState: UIGlobalState,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : DownloadManager {

    override val fileDownloader: FileDownloader = FileDownloaderImpl(this)

    internal fun cleanupDirectory(dir: File, force: Boolean) {
        //e.g. cleanup the `download` directory in install dir
        val now = System.currentTimeMillis()
        val cacheTTL = settingsManager.settings.value.internal.downloadCacheTTL
        dir.listFiles()?.forEach {
            // An entry is deleted once its modification time plus the TTL lies in the past; with a
            // TTL of 3600000 ms, an entry modified two hours ago is removed. force skips the age
            // check. If the directory is missing, listFiles gives null and nothing is deleted.
            if (force || it.lastModified() + cacheTTL < now) {
                it.deleteRecursively()
            }
        }
    }
    /**
     * The session is held weakly, so one that no caller still uses can be collected, after which
     * createSession builds a fresh one.
     */
    internal var currentSession = WeakReference<DownloadSession?>(null)

    init {
        if(!OS.isMac) {
            settingsManager.launch {
                // scan carries the previous install directory as its accumulator, seeded with the
                // current one; a move from /a to /b force-cleans /a/download. The trailing
                // collect() is what keeps the flow running.
                settingsManager.settings.scan(
                    settingsManager.settings.value.getApplicationInstallDirectory()
                ) { initial, value ->
                    val newAppInstallDir = value.getApplicationInstallDirectory()
                    if (initial != newAppInstallDir) {
                        val downloadDirOfInitialDir = File(initial) / DOWNLOAD_DIR
                        cleanupDirectory(downloadDirOfInitialDir, true)
                    }

                    newAppInstallDir
                }.collect()
            }
        }
        settingsManager.launch {
            settingsManager.settings.collectLatest {
                Logger.debug { "Resetting download session on settings change" }

                synchronized(this) {
                    currentSession = WeakReference(null)
                }
            }
        }
        settingsManager.launch {
            certificateManager.certificatesChanged.collectLatest {
                Logger.debug { "Resetting download session on certificates change" }

                synchronized(this) {
                    currentSession = WeakReference(null)
                }
            }
        }
    }

    override fun createSession(): DownloadSession {
        synchronized(this) {
            // Locks on this instance so concurrent callers share one session instead of each
            // creating their own.
            currentSession.get()?.let {
                return it
            }

            Logger.debug { "Starting new download session" }
            return DownloadSessionImpl(
                settingsManager,
                certificateManager.currentContext(),
                uiGlobalState,
                downloadDirectory
            ).also {
                currentSession = WeakReference(it)
            }
        }
    }

    override val downloadDirectory: File
        get() {

            // The path is recomputed on every access, so a changed install directory takes effect
            // at once, and the folder is created if it is missing.
            val downloadDir = File(
                if(OS.isMac) {
                    "${StandardPaths.home.canonicalPath}/Library/Caches/JetBrains/Toolbox"
                } else {
                    settingsManager.settings.value.getApplicationInstallDirectory()
                    }) / DOWNLOAD_DIR

            if (!downloadDir.exists()) {
                downloadDir.mkdirs()
            }
            return downloadDir
        }

    override fun cleanupDownloadDirectory(force: Boolean) = cleanupDirectory(downloadDirectory, force)

    /**
    Return the timeout setting as a Duration or the default
     */
    override val networkDownloadTimeout: Duration
        get() = settingsManager.settings.value.network.timeout.let { timeout ->
            if (timeout > 0) timeout.milliseconds else DEFAULT_DOWNLOAD_TIMEOUT
        }
}
