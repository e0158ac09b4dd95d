package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import org.tinylog.kotlin.Logger

class LocalApplicationsHistoryHolderImpl : LocalApplicationsHistoryHolder {

  private val lock = ReentrantReadWriteLock()
  private val histories = mutableMapOf<File, ApplicationHistory>()

  override fun getHistory(channel: LocalChannel): ApplicationHistory {
    // Detected channels all share one DetectedApplicationHistory and are never cached by
    // directory.
    if (channel.isDetected) {
      return DetectedApplicationHistory
    }

    val channelDir: File = channel.channelDirectory

    // Read lock for the common cached case; on a miss the write lock is taken and the map is
    // checked again, so two threads that both miss share one history.
    return lock.read {
      histories[channelDir]
    } ?: lock.write {
      histories.getOrPut(channelDir) { LocalApplicationsHistoryImpl(File(channelDir, ".history.json")) }
    }
  }

  override fun deleteEntry(channel: LocalChannel) {
    lock.write {
      val channelDir: File = channel.channelDirectory
      val historyFile = File(channelDir, ".history.json")
      // The cache entry is removed even when deleting the file fails, so the next getHistory
      // builds a fresh history for that channel.
      if (!historyFile.delete()) {
        Logger.debug("Failed to remove a history file from $channelDir")
      }
      histories.remove(channelDir)
    }
  }
}
