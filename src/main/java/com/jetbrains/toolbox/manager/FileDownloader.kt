package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.DownloadResult
import java.io.File
import okio.Path

/**
 * Both overloads return null when no result is produced; authorization (a whole Authorization
 * header value) is optional.
 */
interface FileDownloader {

    /** Download the file to [Path]. **/
    suspend fun getFile(
        url: String,
        path: Path,
        timeout: Long,
        progress: ActionProgress,
        authorization: String?,
    ): DownloadResult?

    /** Download the file to [File]. **/
    suspend fun getFile(
        url: String,
        file: File,
        timeout: Long,
        progress: ActionProgress,
        authorization: String? = null,
    ): DownloadResult?

}
