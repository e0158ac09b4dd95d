package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.accounts.SpaceAccount

class SpaceServiceInstance(val account: SpaceAccount, override val parent: ServiceGenerator<SpaceServiceInstance>) : ServiceInstance {
    override val id: String get() = account.id
    override val name: String get() = account.organizationName
    override val instanceUrl: String get() = account.instanceUrl
    val domain: String get() = account.domain
}
