package com.jetbrains.toolbox.datamodel

/**
 * One connected instance of a service, e.g. a Space organization.
 */
interface ServiceInstance {
    val parent: ServiceGenerator<*>
    val id: String
    val name: String
    val instanceUrl: String
}
