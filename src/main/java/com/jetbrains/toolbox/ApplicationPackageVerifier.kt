/*
 * Checks a downloaded package file against the size and checksums its feed entry declares, and
 * compares feed items by shared checksums. verify runs the size check first, then hashes the whole
 * file once per supported algorithm and compares case-insensitively; any mismatch goes to
 * errorResult.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.logic.RemoteSignatureItem
import com.jetbrains.toolbox.util.SHA256
import com.jetbrains.toolbox.util.SHA512
import java.io.File
import java.security.MessageDigest
import org.tinylog.kotlin.Logger

object ApplicationPackageVerifier {

  internal fun verify(item: RemoteSignatureItem, file: File): Unit {
    verifyFileSize(item, file)
    verifyChecksums(item, file)
  }

  /**
   * Returns true as soon as any checksum of a equals any checksum of b, in any order.
   */
  fun isSameBySignature(a: RemoteFeedItem, b: RemoteFeedItem): Boolean {
    val sa = a.`package`.checksums
    val sb = b.`package`.checksums
    sa.forEach { sha ->
      sb.forEach { shb ->
        if (sha == shb) return true
      }
    }
    return false
  }

}

private fun calcFileHash(file: File, hashAlgorithm: MessageDigest): String {
  if (!file.isFile) errorResult("Unable to open file: $file")
  val calc = hashAlgorithm
  // Reads the file in 1 MiB chunks; the final digest() call also resets the passed MessageDigest.
  val buff = ByteArray(0x100000)
  var off = 0
  file.inputStream().use {
    while (it.read(buff).also { off = it } > 0) {
      calc.update(buff, 0, off)
    }
  }
  return calc.digest().toHex()
}

private fun verifyChecksum(file: File, hashAlgorithm: MessageDigest, expectedChecksum: String) {
  val actualChecksum: String = calcFileHash(file, hashAlgorithm)
  if (!expectedChecksum.equals(actualChecksum, ignoreCase = true)) {
    errorResult("Wrong checksum for $file expect $expectedChecksum got $actualChecksum")
  }
  Logger.info("Correct checksum for $file expect $expectedChecksum got $actualChecksum")
}

private fun verifyChecksums(item: RemoteSignatureItem, file: File) {
  var checked = false
  // Unsupported algorithms are only logged; the check fails only when none of the listed checksums
  // could be verified, which includes an empty list.
  item.checksums.forEach { checksumItem ->
    val hash = when (checksumItem.alg) {
      "sha-256" -> SHA256
      "sha-512" -> SHA512
      else -> null
    }
    if (hash == null) {
      Logger.warn("Hash ${checksumItem.alg} is not supported")
    } else {
      verifyChecksum(file, hash, checksumItem.value)
      checked = true
    }
  }
  if (!checked) errorResult("No supported checksums provided for the package")
}

private fun verifyFileSize(item: RemoteSignatureItem, file: File) {
  val size = item.downloadSize
  val actualSize = file.length()
  // Exact equality is required, so a file that is too large also fails.
  val result: Boolean = (actualSize == size)
  if (!result) errorResult("Downloaded file size mismatch. Expected: $size actual: $actualSize")
}
