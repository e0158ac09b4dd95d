/*
 * Declares how a LocalChannel's application history is looked up and deleted.
 */
package com.jetbrains.toolbox

interface LocalApplicationsHistoryHolder {
  fun getHistory(channel: LocalChannel): ApplicationHistory
  fun deleteEntry(channel: LocalChannel)
}
