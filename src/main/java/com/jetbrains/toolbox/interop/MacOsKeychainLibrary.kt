/*
 * Holds Security-framework status codes and attribute constants for keychain calls made through
 * JNA. It also builds a SecKeychainAttributeInfo whose tag and format arrays are filled from a
 * list of ids.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Memory

const val errSecSuccess = 0

const val errSecUnimplemented = -4

const val errSecItemNotFound = -25300
const val errSecInvalidRecord = -67701
const val errUserNameNotCorrect = -25293
const val errSecUserCanceled = -128

const val kSecFormatUnknown = 0
/**
 * Packs four characters into one Int with the first character in the highest byte, giving a
 * big-endian four-character code.
 */
const val kSecAccountItemAttr: Int =
  ((('a'.code and 0xFF) shl 24) or (('c'.code and 0xFF) shl 16) or (('c'.code and 0xFF) shl 8) or ('t'.code and 0xFF))

// Tags and formats share one native block: tags in the first half, formats in the second.
private fun SecKeychainAttributeInfo(vararg ids: Int): SecKeychainAttributeInfo {
  return SecKeychainAttributeInfo().apply {
    var offset = 0L

    val sizeofInt = Int.SIZE_BYTES
    val tags = Memory((sizeofInt * ids.size * 2).toLong())
    // For two ids, tags is 16 bytes and formats views bytes 8 to 15, so one allocation backs both
    // arrays.
    val formats = tags.share((sizeofInt * ids.size).toLong(), (sizeofInt * ids.size).toLong())

    count = ids.size
    tag = tags
    format = formats

    ids.forEach {
      tags.setInt(offset, it)
      // Each tag gets kSecFormatUnknown as its format.
      formats.setInt(offset, kSecFormatUnknown)
      offset += sizeofInt
    }
  }
}
