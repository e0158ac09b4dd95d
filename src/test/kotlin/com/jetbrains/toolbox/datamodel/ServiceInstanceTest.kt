/*
 * Checks the text filter of connected service instances. A Space instance matches its organization
 * name or part of its server domain, ignoring case. A Datalore instance matches its fixed domain.
 * The parent generator is a dynamic proxy whose every method returns null, which is enough here
 * because only construction and matching are exercised.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.accounts.SpaceAccount
import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ServiceInstanceTest {
    @Suppress("UNCHECKED_CAST")
    private fun <I : ServiceInstance> parent() = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(ServiceGenerator::class.java)
    ) { _, _, _ -> null } as ServiceGenerator<I>

    @Test
    fun `the services tab filter matches a connected service by name or domain`() {
        val space = SpaceServiceInstance(
            SpaceAccount("Ann", "Lee", "ann", "Acme Corp", null, "https://acme.jetbrains.space", null, null), parent()
        )
        // Lower-case "acme corp" matches the organization "Acme Corp".
        assertTrue(space.matches("acme corp"))
        assertTrue(space.matches("jetbrains.space"))
        assertFalse(space.matches("datalore"))

        val datalore = DataloreServiceInstance(parent())
        assertEquals("datalore.jetbrains.com", datalore.domain)
        // Mixed case and a partial domain still match.
        assertTrue(datalore.matches("DATALORE.jet"))
        assertFalse(datalore.matches("space"))
    }
}
