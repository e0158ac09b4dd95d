/*
 * execute is the only entry point. It copies the base install over the target directory, drops the
 * copy's feed item marker and lets every activation handler clean the copy. It then runs each
 * patch in list order as an external process, checking its output and checksums before moving to
 * the next one. The companion functions tell callers which installed builds may serve as a base
 * and which patches can be applied. They also find the JVM used for patches that have no command
 * of their own.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.PatchFormat
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemotePatchItem
import com.jetbrains.toolbox.feed.logic.AssertChecksumItem
import com.jetbrains.toolbox.interop.Processes
import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Builds a new build in [targetDirectory] from a copy of the installed [baseItem] and a chain of
 * downloaded patches, applied in order. Each patch runs its feed command (or, with none, the patch
 * archive on this JVM) with the patch file and the target directory as the last two arguments.
 * Throws on the first failure.
 */
class ApplicationPackagePatcher(
  private val baseItem: LocalFeedItem,
  private val patches: List<Pair<RemotePatchItem, File>>,
  private val targetDirectory: File,
  private val activationHandlers: List<ApplicationHandler>
) {
  fun execute() {
    val baseDir = File(baseItem.installDir)
    Logger.info("Patching a copy of $baseDir in $targetDirectory")
    // overwrite = true replaces files already in the target; files that exist only in the target
    // are left as they are.
    baseDir.copyRecursively(targetDirectory, overwrite = true)
    // The copy carries no feed item marker, so isValidBaseItem rejects it as a base.
    LocalFeedItem.getFeedItemFile(targetDirectory).delete()
    // The copy keeps the application directory at the same relative path: with installDir /a and
    // applicationDir /a/App, handlers see targetDirectory/App.
    val copy = object : LiteLocalFeedItem {
      override val feedItem: RemoteFeedItem = baseItem.feedItem
      override val applicationDir: File = targetDirectory / baseItem.applicationDir.relativeTo(baseDir).path
    }
    activationHandlers.forEach { it.cleanupBaseImageBeforePatch(copy) }

    for ((patch, file) in patches) {
      Logger.info("Applying patch ${patch.buildFrom} -> ${patch.buildTo}")
      // Without a command, the patch runs as java -jar on the current JVM, so the process is java
      // -jar followed by the patch file and then the target directory.
      val command = patch.command.ifEmpty { listOf(javaExecutable().path, "-jar") }
      val output = StringBuilder()
      // stdout and stderr go into one buffer, which is checked for stop words afterwards.
      Processes.executeProcessAndWait(
        File(command.first()),
        command.drop(1) + listOf(file.absolutePath, targetDirectory.absolutePath),
        targetDirectory,
        { output.appendLine(it) },
        { output.appendLine(it) }
      )
      // A patch without asserts is not checked at all.
      val asserts = patch.asserts ?: continue
      val stopWords = asserts.stopwords.stdout + asserts.stopwords.stderr
      // The first stop word, from either stream's list, that is found anywhere in the combined
      // output fails the patch.
      stopWords.firstOrNull { output.contains(it) }?.let {
        errorResult("Patch ${patch.buildFrom} -> ${patch.buildTo} failed: $it")
      }
      // Each checksum is verified against its path under the target directory.
      asserts.checksums.forEach {
        ApplicationPackageVerifier.verify(AssertChecksumItem(it), targetDirectory / it.path)
      }
    }
  }

  companion object {
    /**
     * Only a build that the program installed itself, with its marker in place, is a base.
     */
    fun isValidBaseItem(item: LocalFeedItem): Boolean =
      !item.isDetected && File(item.installDir).isDirectory && item.getFeedItemFile().exists()

    /**
     * Only IntelliJ-format patches with a URL are used.
     */
    fun isValidPatchItem(item: RemotePatchItem): Boolean =
      item.format == PatchFormat.IntelliJ && item.url.isNotEmpty()

    /**
     * Uses java.home of the running JVM; on Windows the executable has the .exe name.
     */
    private fun javaExecutable(): File =
      File(System.getProperty("java.home"), if (OS.isWindows) "bin/java.exe" else "bin/java")
  }
}
