/*
 * Gives every service instance a display domain derived from its URL and a search match against
 * name and domain.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.valueMatches
import java.net.URI

/**
 * One connected instance of a service, made by its [parent] generator.
 */
interface ServiceInstance {
    val parent: ServiceGenerator<*>
    val id: String
    val name: String
    /**
     * Must parse as a URI, because the default domain builds a java.net.URI from it, which throws
     * on bad syntax. A URL without a host gives back the URL itself.
     */
    val instanceUrl: String
    /** The host the instance lives on, shown under its name. */
    val domain: String get() = URI(instanceUrl).host ?: instanceUrl

    /** True if the filter matches the name or the domain. */
    fun matches(filter: String): Boolean = valueMatches(name, filter) || valueMatches(domain, filter)
}
