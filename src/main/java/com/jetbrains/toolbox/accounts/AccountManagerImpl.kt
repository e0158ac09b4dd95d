/*
 * Owns the accounts of all providers, which are plain objects persisted as one JSON file, while
 * tokens stay with each provider. At construction it reads the file and hands the result to every
 * provider. It then watches the combined account lists and writes the file and reports user states
 * on each change. It also schedules background token refresh. The manager is itself a coroutine
 * scope, and its collector and shared event flow live in that scope.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.manager.StatisticsManager
import java.io.File
import java.net.URI
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Restores the accounts of every provider from [accountsFile], writes them back on each change, and
 * refreshes their tokens in the background.
 */
class AccountManagerImpl(
    private val accountsFile: File,
    backgroundTaskScheduler: BackgroundTaskScheduler,
    override val providers: List<AccountProvider<Account, SecureAccountToken>>,
    private val statisticsManager: StatisticsManager,
) : AccountManager {
    /**
     * SupervisorJob keeps a failed child coroutine from cancelling the account watcher or the
     * event sharing. IO suits the file writes.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    /**
     * Eager sharing starts collecting from every provider at once. Events that arrive with no
     * subscriber are not replayed.
     */
    override val authEvent: SharedFlow<AuthEvent> =
        providers.map { it.authEvent }.merge().shareIn(this, SharingStarted.Eagerly)

    init {
        // Loading happens before the watcher starts, so providers are filled from disk before any
        // write can happen.
        val loaded = load()
        providers.forEach { it.tryLoadAccounts(loaded) }

        // combine waits until every provider has emitted once. It then flattens all lists into
        // one, and distinctUntilChanged skips rewriting an unchanged list.
        launch {
            combine(providers.map { it.accounts }) { lists -> lists.flatMap { it } }
                .distinctUntilChanged()
                .collect { accounts ->
                    save(accounts)
                    // Runs only after the save attempt, whether or not the save succeeded.
                    statisticsManager.reportUserStates(this@AccountManagerImpl)
                }
        }

        // The task asks each provider in turn to refresh its tokens if needed.
        backgroundTaskScheduler.runAndSchedule(null) {
            providers.forEach { it.refreshIfNeeded() }
        }
    }

    private fun load(): List<Account> {
        // A missing file is simply no accounts and produces no warning.
        if (!accountsFile.exists()) return emptyList()
        return try {
            jsonx.decodeFromString(AccountsJson.serializer(), accountsFile.readText()).accounts
        } catch (e: Exception) {
            Logger.warn(e, "Couldn't read accounts from $accountsFile")
            emptyList()
        }
    }

    private fun save(accounts: List<Account>) {
        try {
            accountsFile.parentFile?.mkdirs()
            accountsFile.writeText(jsonx.encodeToString(AccountsJson.serializer(), AccountsJson(accounts)))
        } catch (e: Exception) {
            Logger.warn(e, "Couldn't write accounts to $accountsFile")
        }
    }

    override fun canHandle(uri: URI): Boolean = providers.any { it.canHandle(uri) }

    override suspend fun handle(uri: URI) {
        // The first provider that accepts the URI handles it. If none does, nothing happens.
        providers.firstOrNull { it.canHandle(uri) }?.handle(uri)
    }
}
