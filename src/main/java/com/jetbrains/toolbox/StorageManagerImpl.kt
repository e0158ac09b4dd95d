/*
 * Holds a persisted settings record in a state flow, loaded once from a JSON file and written back
 * as it changes. Construction decodes the file or falls back to defaults. Unless this is an
 * install run, it then starts a collector on the class's own IO scope that calls saveStorage for
 * each value it sees, and fills in a missing first-run date. Other methods change the record only
 * through copy-based updates, so their changes reach disk through that collector. License
 * acceptance is recorded as SHA-256 digests of the agreement text.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Freshness
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.toISOString
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.manager.Onboarding
import com.jetbrains.toolbox.manager.StorageManager
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Instant
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.Json

/**
 * Used only for saving below; loading goes through jsonx, so the decode options here don't affect
 * reads.
 */
private val parser = Json {
  encodeDefaults = true
  ignoreUnknownKeys = true
  isLenient = true
  prettyPrint = false
}

class StorageManagerImpl(private val storageFile: File, isInstall: Boolean = false, suppressOnboarding: Boolean = false, override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO) :
  StorageManager, CoroutineScope {
  /**
   * Computed before init runs, so the first value exists before any collector is started.
   */
  override val storage = MutableStateFlow(loadStorage(isInstall,suppressOnboarding))

  init {
    if (!isInstall) {
      // persist every change of the storage state
      launch {
        storage.collect { saveStorage() }
      }
      // A record that decoded without a first-run date takes the parent directory's modification
      // time, and the collector saves that update.
      if (storage.value.firstRunDate == null) {
        storage.update {
          it.copy(
            firstRunDate = Instant.ofEpochMilli(storageFile.parentFile.lastModified()).toISOString()
          )
        }
      }
    }
  }

  private fun loadStorage(isInstall: Boolean,suppressOnboarding: Boolean): Storage {
    return try {
      val loadedString =storageFile.readText()
      // An empty file is treated like a missing one, sending it to the IOException branch below.
      if(loadedString.isEmpty()){
        throw IOException()
      }
      jsonx.decodeFromString(Storage.serializer(), loadedString)
    } catch (t: Throwable) {
      val defaultOnboarding = if(suppressOnboarding) Onboarding() else Onboarding.Empty;
      if(isInstall){
        Storage(firstRunDate = null,onboarding = defaultOnboarding)
      }
      else{
        // FileNotFoundException is an IOException, so a missing or empty file dates the first run
        // now, while a file that exists but fails to decode is dated from its directory's
        // modification time.
        if (t is FileNotFoundException || t is IOException){
          Storage(firstRunDate = Instant.now().toISOString(),onboarding = defaultOnboarding)
        }
        else{
          Storage(firstRunDate = Instant.ofEpochMilli(storageFile.parentFile.lastModified()).toISOString(),onboarding = defaultOnboarding)
        }
      }
    }
  }

  fun checkLastStartedVersion() {
    // Snapshot builds never record their number, so the stored value keeps the last non-snapshot
    // build started.
    if (storage.value.lastStartedBuildNumber != Build.buildNumber && !Build.isSNAPSHOT) {
      storage.update {
        it.copy(lastStartedBuildNumber = Build.buildNumber)
      }
    }
  }

  fun isLicenseAgreementAccepted(fullLicenseAgreementHtml: String): Boolean {
    val hash = MessageDigest.getInstance("SHA-256").also {
      it.update(fullLicenseAgreementHtml.toByteArray(Charsets.UTF_8))
    }.digest().toHex()

    // Matching is on the exact UTF-8 bytes, so any change to the HTML, even whitespace, reads as
    // not accepted.
    return storage.value.acceptedLicenseAgreementHashes.any { it == hash }
  }

  fun setLicenseAgreementAccepted(fullLicenseAgreementHtml: String) {
    val hash = MessageDigest.getInstance("SHA-256").also {
      it.update(fullLicenseAgreementHtml.toByteArray(Charsets.UTF_8))
    }.digest().toHex()

    storage.update {
      it.copy(acceptedLicenseAgreementHashes = it.acceptedLicenseAgreementHashes + hash)
    }
  }

  // Saves from the change collector and direct callers run one at a time, each writing the value current
  // when it starts, so an older value never lands after a newer one.
  @Synchronized
  fun saveStorage() {
    if (OS.isWindows) {
      Win32Integration.setFileAttributesNormal(storageFile)
    }

    // Replaces the whole file with the current state; written aside and moved in, so a reader never sees
    // a half-written file.
    val next = File(storageFile.path + ".tmp")
    next.writeText(parser.encodeToString(Storage.serializer(), storage.value))
    // The temp file sits beside the target, keeping both on one file system as the atomic move
    // requires.
    Files.move(next.toPath(), storageFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
  }
}
