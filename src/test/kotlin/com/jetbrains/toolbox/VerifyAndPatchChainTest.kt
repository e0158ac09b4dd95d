/*
 * Covers two steps that come before an install. ApplicationPackageVerifier must accept a
 * downloaded file only when its size and a supported checksum match the feed entry.
 * ApplicationPackagePatchesGraph must pick the cheapest chain of patches from an installed build
 * to a target build. Both work on CoreTestData items and on files in a temporary folder.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.PatchFormat
import com.jetbrains.toolbox.feed.RemoteChecksum
import com.jetbrains.toolbox.feed.RemotePatchItem
import com.jetbrains.toolbox.feed.logic.DownloadableApplicationPackage
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class VerifyAndPatchChainTest {
    private val tmp = Files.createTempDirectory("core-a").toFile().apply { deleteOnExit() }

    /**
     * Lowercase hex SHA-256 of the bytes, two digits per byte.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun downloadIsAcceptedOnlyWithItsSizeAndChecksum() {
        val bytes = "package".toByteArray()
        val file = File(tmp, "p.tar.gz").apply { writeBytes(bytes) }
        fun verify(size: Long, vararg checksums: RemoteChecksum) =
            ApplicationPackageVerifier.verify(DownloadableApplicationPackage(CoreTestData.remoteItem("1.0", size = size, checksums = checksums.toList()).`package`), file)

        // An uppercase hex digest must be accepted, so the expected comparison ignores case.
        verify(bytes.size.toLong(), RemoteChecksum("sha-256", sha256(bytes).uppercase()))
        // The string argument of assertFailsWith only labels the assertion; any ResultException
        // passes.
        assertFailsWith<ResultException>("size") { verify(bytes.size + 1L, RemoteChecksum("sha-256", sha256(bytes))) }
        assertFailsWith<ResultException>("checksum") { verify(bytes.size.toLong(), RemoteChecksum("sha-256", sha256("other".toByteArray()))) }
        // With only an md5 entry and no sha-256 one, the download is expected to be refused.
        assertFailsWith<ResultException>("no supported checksum") { verify(bytes.size.toLong(), RemoteChecksum("md5", "x")) }
    }

    /**
     * IDEA-U patch from one build to another; its size is what the chain cost adds up.
     */
    private fun patch(from: String, to: String, size: Long) = RemotePatchItem(
        applicationType = ApplicationType("IDEA-U"), buildFrom = BuildNumber(from), buildTo = BuildNumber(to),
        format = PatchFormat.IntelliJ, url = "https://download.test/$from-$to.jar", size = size,
    )

    @Test
    fun theCheapestPatchChainFromAnInstalledBuildIsChosen() {
        val installed = CoreTestData.localItem(File(tmp, "ch-0"), "1.0")
        // From 1.0 to 3.0, the chain through 2.0 costs 10 + 10 = 20 and the direct patch costs 30.
        // The 0.5 patch costs only 1, but no 0.5 build is installed.
        val patches = listOf(patch("1.0", "2.0", 10), patch("2.0", "3.0", 10), patch("1.0", "3.0", 30), patch("0.5", "3.0", 1))
        val target = CoreTestData.remoteItem("3.0", size = 1000)
        val chain = ApplicationPackagePatchesGraph(listOf(installed), patches).select(target)!!
        assertEquals(installed, chain.baseItem)
        assertEquals(listOf("2.0", "3.0"), chain.patches.map { it.buildTo.value })
        assertEquals(20, chain.downloadSize)

        // each patch of the chain must save a quarter of the full package
        assertNull(ApplicationPackagePatchesGraph(listOf(installed), patches).select(CoreTestData.remoteItem("3.0", size = 30)))
        // no installed base, no chain
        assertNull(ApplicationPackagePatchesGraph(emptyList(), patches).select(target))
        // The installed item chosen as base must also pass the patcher's own base check.
        assertTrue(ApplicationPackagePatcher.isValidBaseItem(installed))
    }
}
