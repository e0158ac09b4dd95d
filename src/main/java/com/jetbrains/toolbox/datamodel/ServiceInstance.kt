package com.jetbrains.toolbox.datamodel

/**
 * One connected instance of a service, made by its [parent] generator.
 */
interface ServiceInstance {
    val parent: ServiceGenerator<*>
    val id: String
    val name: String
    val instanceUrl: String
}
