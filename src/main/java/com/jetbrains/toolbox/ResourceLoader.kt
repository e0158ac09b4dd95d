package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.DownloadManager

/**
 * External resource loader that fetches resources through the download manager.
 */
class ResourceLoader(
    private val downloadManager: DownloadManager,
    private val progressManager: ProgressManager,
) : ExternalResourceLoader {

    /**
     * Holds the session opened by startSession; stays null until then and again after endSession,
     * so load falls back to a one-off session.
     */
    private var session: DownloadSession? = null

    override fun startSession() {
        session = downloadManager.createSession()
    }

    override fun endSession() {
        session = null
    }

    override suspend fun load(uri: String): ByteArray? {
        val progressIndicator = progressManager.createProgress(
            trl(""),
            ActionProgress.ProgressType.HIDDEN
        )

        // Falls back to a one-off session when no session has been started
        val (result, data) = session?.getAsync(uri, 5_000_000, progressIndicator)
            ?: downloadManager.createSession().getAsync(uri, 5_000_000, progressIndicator)

        // Any result other than Downloaded yields null, so callers
        // can tell a failed load from an empty resource.
        return if (result is DownloadResult.Downloaded) data else null
    }
}
