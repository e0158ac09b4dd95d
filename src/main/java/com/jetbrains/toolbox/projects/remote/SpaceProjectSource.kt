/*
 * Lists the repositories of every connected Space account as remote projects. getProjects runs
 * inside a session from the DownloadManager and works through the accounts in order. For each
 * account it asks for the projects, then for the URL of every repository. Account changes are
 * watched from construction and passed to a SpaceAccountsChangeHandler built with this source.
 */
package com.jetbrains.toolbox.projects.remote

import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.project.RemoteProject
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.managers.CacheManagerImpl
import com.jetbrains.toolbox.projects.ProjectSource
import com.jetbrains.toolbox.session
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import org.tinylog.kotlin.Logger

/**
 * The repositories of the projects on every connected Space instance.
 */
class SpaceProjectSource(
    private val downloadManager: DownloadManager,
    private val spaceAccountProvider: SpaceAccountProvider,
    cacheManager: CacheManagerImpl<List<RemoteProject>>,
    context: CoroutineContext = SupervisorJob() + Dispatchers.IO,
) : ProjectSource<RemoteProject>(cacheManager, 500.milliseconds, context) {

    /**
     * Volatile so that a write from one coroutine thread is seen by the others.
     */
    @Volatile
    internal var previousAccounts: List<SpaceAccount> = emptyList()

    init {
        val onAccountsChange = SpaceAccountsChangeHandler(this)
        launch { spaceAccountProvider.accounts.collect { onAccountsChange(it) } }
    }

    /**
     * Compares whole lists with equals, so the same accounts in a new order count as a change.
     */
    internal fun isChanged(accounts: List<SpaceAccount>): Boolean = accounts != previousAccounts

    /**
     * Reads the accounts' current value once, so an account added mid-listing is picked up only on
     * the next call. The session set here is the one that request later finds in its coroutine
     * context.
     */
    override suspend fun getProjects(): List<RemoteProject> = withContext(downloadManager.createSession()) {
        spaceAccountProvider.accounts.value.flatMap { account ->
            try {
                getProjects(account)
            } catch (e: Exception) {
                // A failing account logs a warning and adds no projects, so one broken instance
                // never empties the whole list.
                Logger.warn("Couldn't list the projects of ${account.instanceUrl}: ${e.message}")
                emptyList()
            }
        }
    }

    private suspend fun getProjects(account: SpaceAccount): List<RemoteProject> {
        val authorization = spaceAccountProvider.getToken(account.id)?.authorizationHeader
        // The $fields query limits the response to each project's key and name and its
        // repositories' names.
        val projects = request(
            "${account.instanceUrl}/api/http/projects?\$fields=data(key(key),name,repos(name))", authorization,
            SpaceProjects.serializer(),
        ).data
        // URL requests run one by one, one per repository. For example, 3 projects with 4
        // repositories each make 1 + 12 requests per account, and any single failure drops that
        // whole account.
        return projects.flatMap { project ->
            project.repos.map { repo ->
                val url = request(
                    "${account.instanceUrl}/api/http/projects/key:${project.key.key}/repositories/${repo.name}/url",
                    authorization, SpaceRepositoryUrl.serializer(),
                )
                // The display name is "project/repo"; for example, project "Core" and repository
                // "api" give "Core/api". Only httpUrl is used; sshUrl is decoded but never read.
                RemoteProject(repo.name, "${project.name}/${repo.name}", url.httpUrl, account.domain)
            }
        }
    }

    private suspend fun <T> request(url: String, authorization: String?, serializer: kotlinx.serialization.KSerializer<T>): T {
        val (result, body) = currentCoroutineContext().session.getAsync(url, 5_000_000L, null, authorization)
        // Any result other than Downloaded throws. The per-account catch turns that into an empty
        // list for the account.
        if (result !is DownloadResult.Downloaded) error("Failed to get $url: $result")
        // The body is decoded from UTF-8 and parsed with jsonx into the private shapes below.
        return jsonx.decodeFromString(serializer, body.decodeToString())
    }

    /**
     * Private shapes of the Space responses. They hold only the requested fields, and missing
     * lists default to empty.
     */
    @Serializable
    private class SpaceProjects(val data: List<Project> = emptyList())

    @Serializable
    private class Project(val key: Key, val name: String, val repos: List<Repository> = emptyList())

    @Serializable
    private class Key(val key: String)

    @Serializable
    private class Repository(val name: String)

    @Serializable
    private class SpaceRepositoryUrl(val httpUrl: String, val sshUrl: String? = null)
}
