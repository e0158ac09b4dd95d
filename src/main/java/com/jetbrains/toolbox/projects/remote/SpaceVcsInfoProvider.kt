/*
 * Turns remote URLs into VcsInfo tagged as Space repositories. A supplied URL-to-domain map takes
 * priority: if any URL matches it, only those matches are returned. Otherwise each URL's domain is
 * derived from its Git host, and URLs with no recognised domain are dropped.
 */
package com.jetbrains.toolbox.projects.remote

import com.jetbrains.toolbox.HostResolver
import com.jetbrains.toolbox.datamodel.RepoProvider
import com.jetbrains.toolbox.datamodel.RepoType
import com.jetbrains.toolbox.datamodel.SpaceServiceGenerator
import com.jetbrains.toolbox.datamodel.VcsInfo

class SpaceVcsInfoProvider(
  private val spaceServiceGenerator: SpaceServiceGenerator,
  private val hostResolver: HostResolver,
) {

  fun provideInfosIfExist(spaceDomainsByUrls: Map<String, String>, vcsInfos: Set<VcsInfo>): List<VcsInfo> {
    val remoteUrls = vcsInfos.map { it.remoteUrl }
    val infoToUpdate = remoteUrls.filter { spaceDomainsByUrls.containsKey(it) }.mapNotNull {
      spaceDomainsByUrls[it]?.let { domain ->
        VcsInfo(it, RepoProvider(RepoType.Space, domain))
      }
    }

    if (infoToUpdate.isNotEmpty()) {
      return infoToUpdate
    }

    // This fallback runs only when no URL appears in the map.
    return remoteUrls.mapNotNull { getOrRetrieve(it) }
  }

  /**
   * Returns info for space repos without http requests.
   */
  private fun getOrRetrieve(cloneUrl: String): VcsInfo? {
    val domain = getDomain(cloneUrl)
    return domain?.let {
      VcsInfo(cloneUrl, RepoProvider(RepoType.Space, it))
    }
  }

  private fun getDomain(cloneUrl: String): String? {
    val host = hostResolver.getGitHost(cloneUrl) ?: return null

    if (host == "git.jetbrains.space") {
      val organization = cloneUrl.substringAfter(host).split("/").first { it.isNotEmpty() }
      return "$organization.jetbrains.space"
    }

    // "git.example.com" becomes "example.com", which is accepted only if a connected service
    // instance has that domain.
    val domain = host.substringAfter("git.")
    val connectedDomains = spaceServiceGenerator.serviceInstances.value.map { it.domain }
    return if (connectedDomains.contains(domain)) domain else null
  }
}
