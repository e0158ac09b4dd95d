package com.jetbrains.toolbox.entry

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.policies.SizePolicy
import org.tinylog.writers.FileWriter
import org.tinylog.writers.Writer

/**
 * A FileWriter that archives the log file when the size limit is exceeded.
 *
 * Properties:
 * "file" - file path for logs
 * "size" - size limit, only 'kb', 'mb', 'gb' '... are supported
 * "append" - "true" for append to 'file'
 *
 * @param properties properties of the writer
 */
class FileWithBackupWriter(properties: Map<String, String>) : Writer {
    companion object {
        /**
         * When 'true' is returned seems like current file exceeded size limit, and to continue logging a new file
         * should be created.
         */
        fun backupIfNeeded(size: String, filename: String): Boolean {
            val policy = SizePolicy(size)
            // A backup is made only when the size policy refuses to continue the existing file.
            val backup = !policy.continueExistingFile(filename)
            if (backup) {
                val file = File(filename)
                val zipFile = File("$filename.zip")
                // Only one archive is kept, so any earlier "$filename.zip" is replaced.
                if (zipFile.exists()) {
                    zipFile.delete()
                }
                try {
                    FileOutputStream(zipFile).use { fos ->
                        ZipOutputStream(fos).use { zos ->
                            FileInputStream(file).use { fis ->
                                val buffer = ByteArray(4096)

                                val entry = ZipEntry(file.name)

                                zos.putNextEntry(entry)

                                var read: Int
                                while (fis.read(buffer).also { read = it } != -1)
                                    zos.write(buffer, 0, read)

                                zos.closeEntry()
                            }
                        }
                    }
                } catch (t: Throwable) {
                    // Nothing we can do
                }

                // The log is deleted even if zipping failed, so logging always restarts with a
                // fresh file.
                file.delete()
            }
            return backup
        }
    }

    private val writer: FileWriter

    init {
        try {
            val size = properties.getOrDefault("size", "5mb")
            val filename = properties["file"]!!
            // Must run before FileWriter opens the file, so the oversized log is archived and
            // removed first. A missing "file" property or any other failure is ignored.
            backupIfNeeded(size, filename)
        } catch (ex: Throwable) {
            // Nothing we can do
        }

        writer = FileWriter(properties)
    }

    override fun getRequiredLogEntryValues(): Collection<LogEntryValue> = writer.requiredLogEntryValues

    override fun write(logEntry: LogEntry) = writer.write(logEntry)

    override fun flush() = writer.flush()

    override fun close() = writer.close()
}
