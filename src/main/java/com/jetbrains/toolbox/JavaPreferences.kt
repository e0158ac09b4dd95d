/*
 * Keeps string values in the Java user preferences tree under a fixed "jetbrains" node, addressing
 * nested nodes by dot-separated paths. write, read and remove each find their node through node(),
 * and write and remove flush straight away. The encoded variants always use the private path, and
 * the writer XORs the value's bytes with a repeating key before Base64-encoding them.
 */
package com.jetbrains.toolbox

import java.util.Base64
import java.util.StringTokenizer
import java.util.prefs.Preferences
import kotlin.experimental.xor

object JavaPreferences {

  private val path: String = sequence {
        yield("j")
        yield("e")
        yield("t")
        yield("pr")
        yield("o")
        yield("file")
    }.flatMap(String::asSequence).joinToString("")

    // Repeating XOR key used by writeEncodedJavaPreference
    private val bytes =  sequence {
        yield("The")
        yield(" ")
        yield("Drive")
        yield(" ")
        yield("to")
        yield(" ")
        yield("Develop.")
                                  }.flatMap { it.toByteArray().asSequence() }

    val userIdKeyName = StringBuilder()
        .apply {
            append("user")
            append("id")
        }
        .toString()

    val idTokenKeyName = StringBuilder()
        .apply {
            append("id")
            append("to")
            append("k")
            append("en")
        }
        .toString()


      /**
       * Any failure is swallowed, so a failed write leaves no trace for the caller. This includes
       * the NullPointerException that Preferences.put raises for a null key or value.
       */
      fun write(path: String, key: String?, value: String?) {
        try {
            node(path).run {
                put(key, value)
                flush()
            }
        } catch (ignoredException: Exception) {
        }
    }

    /**
     * Returns null when the key is absent.
     */
    fun read(path: String, key: String?): String? {
        return node(path).get(key, null)
    }

    /**
     * Unlike write, exceptions from here reach the caller.
     */
    fun remove(path: String, key: String?) {
        node(path).run {
            remove(key)
            flush()
        }
    }

    /**
     * Each part is lowercased, so path "a.B" resolves to jetbrains/a/b. An empty path yields the
     * jetbrains node itself.
     */
    private fun node(path: String): Preferences {
        var node: Preferences = Preferences.userRoot().node("jetbrains")
        val parts = StringTokenizer(path, ".")
        while (parts.hasMoreTokens()) {
            val part = parts.nextToken().lowercase()
            node = node.node(part)
        }
        return node
    }

    fun removeEncodedJavaPreference(key: String?) {
        remove(path, key)
    }

    // Stores the value XORed with the repeating key, then Base64-encoded
    fun writeEncodedJavaPreference(key: String?, value: String) {
        val keyBytes = value.toByteArray()

        // The key index wraps around, so with a 4-byte key, value byte 5 is XORed with key byte 1.
        for (x in keyBytes.indices) {

            keyBytes[x] = keyBytes[x].xor(
                bytes.elementAt(x % (bytes.count()))
            )
        }

        // Base64 turns the XORed bytes, which may be any value, into text that can be stored.
        val encodedKey = String(Base64.getEncoder().encode(keyBytes))

        write(path, key, encodedKey)

    }
}
