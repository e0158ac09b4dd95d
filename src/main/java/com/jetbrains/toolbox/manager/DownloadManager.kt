/*
 * A coroutine scope that owns a download directory, creates download sessions and cleans up that
 * directory. It also supplies a network timeout and a file downloader.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.DownloadSession
import java.io.File
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope

interface DownloadManager : CoroutineScope {
    val downloadDirectory: File

    fun createSession(): DownloadSession

    fun cleanupDownloadDirectory(force: Boolean)

    val networkDownloadTimeout: Duration

    val fileDownloader: FileDownloader
}
