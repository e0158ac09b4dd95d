/*
 * Adapts a SpaceAccount to ServiceInstance. Every property is a getter that reads the account on
 * each access, so nothing is copied when the instance is built.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.feed.DataUrl

/**
 * A Space organization the user is signed in to, one per Space account.
 */
class SpaceServiceInstance(
    val account: SpaceAccount,
    override val parent: ServiceGenerator<SpaceServiceInstance>,
) : ServiceInstance {
    override val id: String get() = account.id
    override val name: String get() = account.organizationName
    override val instanceUrl: String get() = account.instanceUrl
    /**
     * Replaces the default URI-derived domain with the one the account reports.
     */
    override val domain: String get() = account.domain
    val logo: DataUrl? get() = account.organizationLogo
}
