package com.jetbrains.toolbox.interop.processes

import java.io.InputStream
import java.nio.ByteBuffer

internal const val BYTES_BUFFER_SIZE = 32 * 1024

internal const val CHAR_BUFFER_SIZE = 16 * 1024

fun InputStream.readAvailableByteBuffer(buff: ByteBuffer): ReadResult {
  return readToEnd(buff)
}

/**
 * Fills buff until it is full or read returns no bytes. End of stream and an already full buff
 * both give NOT_AVAILABLE. buff must be array-backed.
 */
fun InputStream.readToEnd(buff: ByteBuffer): ReadResult {
  var newBytesCount = 0
  while (true) {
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
