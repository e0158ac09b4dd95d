/*
 * Runs a process to completion: it writes the input, reads stdout and stderr on two daemon threads
 * through ProcessOutputDecoder and waits with an optional timeout. Output reaches the handlers as
 * decoded text chunks. A non-zero exit or a timeout goes to errorResult.
 */
package com.jetbrains.toolbox.interop.processes

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.errorResult
import org.tinylog.kotlin.Logger
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

internal const val BYTES_BUFFER_SIZE = 32 * 1024

internal const val CHAR_BUFFER_SIZE = 16 * 1024

fun InputStream.readAvailableByteBuffer(buff: ByteBuffer): ReadResult {
  return readToEnd(buff)
}

/**
 * Fills buff until it is full or a read returns no bytes (end of stream). The result only says
 * whether at least one byte arrived.
 */
fun InputStream.readToEnd(buff: ByteBuffer): ReadResult {
  var newBytesCount = 0
  while (true) {
    // Writes straight into the backing array at the current position, so buff must be
    // array-backed.
    val sz = read(buff.array(), buff.arrayOffset() + buff.position(), buff.remaining())
    if (sz > 0) {
      newBytesCount += sz
      val position = buff.position()
      buff.position(position + sz)
      Thread.yield()
      if (buff.hasRemaining()) continue
    }
    break
  }
  return if (newBytesCount <= 0) {
    ReadResult.NOT_AVAILABLE
  }
  else {
    ReadResult.NEW_DATA_ARRIVED
  }
}

internal object ProcessesRunnerBlocking {
  /**
   * Starts [path] with the prepared user environment, writes [input] to its standard input, passes
   * its output to [handleOut]/[handleErr] line by line and waits for it; [timeout] < 0 waits without
   * limit. A timeout (the process is killed) or a non-zero exit code is an error.
   */
  fun executeProcessWithInputAndWait(
    path: File,
    arguments: List<String>,
    workingDir: File?,
    input: ByteArray,
    additionalEnvironment: Map<String, String>,
    timeout: Long,
    handleOut: (String) -> Unit = {},
    handleErr: (String) -> Unit = {},
  ) {
    Logger.info { "Executing $path args ('|' as separator): " + arguments.joinToString("|") }
    val builder = ProcessBuilder()
    ProcessRunnerEnvironment.prepareUserEnvironment(builder, additionalEnvironment)
    builder.command(path.path, *arguments.toTypedArray())
    builder.directory(workingDir)
    val process = runCatching { builder.start() }.getOrElse {
      Logger.error(it) { "Failed to start process $path with $arguments. ${it.message}" }
      errorResult("Creating process failed", it)
    }
    // One reader per stream, so a full stdout or stderr pipe cannot stall the child while we wait.
    val readers = listOf(process.inputStream to handleOut, process.errorStream to handleErr).map { (stream, handler) ->
      thread(name = "process ${process.pid()} output reader", isDaemon = true) { stream.use { it.decodeLines(handler) } }
    }
    // Closing stdin after writing lets the child see end of input.
    process.outputStream.use { it.write(input) }

    // A negative timeout waits without limit; otherwise waitFor returns false when the
    // milliseconds run out.
    val finished = if (timeout < 0) process.waitFor().let { true } else process.waitFor(timeout, TimeUnit.MILLISECONDS)
    if (!finished) {
      // Waits for the kill to complete before reporting the timeout.
      process.destroyForcibly().waitFor()
      errorResult("Process $path did not finish in $timeout ms and was killed")
    }
    // Joins the readers so all output reaches the handlers before the exit code is checked.
    readers.forEach { it.join() }
    val exitCode = process.exitValue()
    Logger.info { "Process $path (PID ${process.pid()}) exited with code $exitCode" }
    if (exitCode != 0) errorResult("Process $path exited with code $exitCode")
  }

  private fun InputStream.decodeLines(handler: (String) -> Unit) {
    val bytes = ByteBuffer.allocate(BYTES_BUFFER_SIZE)
    val decoder = ProcessOutputDecoder(OS.systemCharset, CharBuffer.allocate(CHAR_BUFFER_SIZE), handler)
    // Stops once a read brings no bytes, then end flushes whatever is still buffered.
    while (readToEnd(bytes) == ReadResult.NEW_DATA_ARRIVED) decoder.decode(bytes)
    decoder.end(bytes)
  }
}
