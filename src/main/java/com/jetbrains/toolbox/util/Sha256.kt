/*
 * Computes SHA-256 digests of bytes or strings, renders them as hex or URL-safe Base64, and
 * formats byte arrays as spaced hex fingerprints.
 */
package com.jetbrains.toolbox.util

import com.jetbrains.toolbox.toHex
import java.security.MessageDigest
import java.util.Base64

val SHA256: MessageDigest by CloningMessageDigest("SHA-256")
val SHA512: MessageDigest by CloningMessageDigest("SHA-512")

fun sha256(data: ByteArray): ByteArray = SHA256.digest(data)

/**
 * toByteArray encodes the string as UTF-8.
 */
fun String.sha256Hex() = sha256(toByteArray()).toHex()
fun String.sha256base64(): String = sha256(toByteArray())
    .let { Base64.getUrlEncoder().encodeToString(it) }

fun fingerprint(bytes: ByteArray) = bytes
    .joinToString(" ") { b ->
        Integer.toHexString(b.toInt() and 0xFF).uppercase().let {
            // Single digits get a leading zero, so bytes 10 and 255 give "0A FF".
            if (it.length == 2) it else "0$it"
        }
    }
