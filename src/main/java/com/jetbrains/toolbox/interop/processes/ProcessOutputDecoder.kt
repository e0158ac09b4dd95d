/*
 * Decodes process output bytes into text and passes it to a callback, mostly line by line. The
 * byte and char buffers stay in write mode between calls: each step flips them, reads, then
 * compacts so unread data moves to the front. Call decode for each chunk, then end once.
 */
package com.jetbrains.toolbox.interop.processes

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

class ProcessOutputDecoder(charset: Charset, private val outputBuff: CharBuffer, private val callback: (String) -> Unit) {
  /**
   * Bad or unmappable input becomes "?" instead of an exception.
   */
  private val decoder = charset.newDecoder()
    .also { it.onMalformedInput(CodingErrorAction.REPLACE) }
    .also { it.onUnmappableCharacter(CodingErrorAction.REPLACE) }
    .also { it.replaceWith("?") }

  fun decode(buff: ByteBuffer) {
    buff.flipped { decoder.decode(buff, outputBuff, false) }

    // Emit only complete lines; the unfinished tail stays buffered
    outputBuff.flipped {
      val idx = it.lastIndexOfAny(charArrayOf('\r', '\n'))
      // Example: "ab\ncd" gives idx 2, so "ab\n" goes to the callback and "cd" waits for more
      // input.
      if (idx > 0) {
        callback(it.subSequence(0, idx + 1).toString())
        it.position(idx + 1)
      }
    }

    // With capacity 300, fewer than 200 free slots triggers force, so pending text is emitted even
    // without a line break.
    if (buff.remaining() < buff.capacity() * 2 / 3) force()
    if (outputBuff.remaining() < outputBuff.capacity() * 2 / 3) force()
  }

  fun force() {
    outputBuff.flipped {
      val str = outputBuff.toString()
      if (str.isNotEmpty()) callback(str)
    }
    outputBuff.clear()
  }

  fun end(buff: ByteBuffer) {
    buff.flipped {
      // Overflow means the char buffer is full; force empties it and decoding resumes.
      while (decoder.decode(it, outputBuff, true).isOverflow) force()
    }
    while (decoder.flush(outputBuff).isOverflow) force()
    force()
  }

  /**
   * Compacting in finally keeps unconsumed bytes for the next call even if the action throws.
   */
  private inline fun <R> ByteBuffer.flipped(action: (ByteBuffer) -> R): R {
    flip()
    try {
      return action(this)
    }
    finally {
      compact()
    }

  }

  private inline fun <R> CharBuffer.flipped(action: (CharBuffer) -> R): R {
    flip()
    try {
      return action(this)
    }
    finally {
      compact()
    }

  }
}
