/*
 * Checks ordering: 10 beats 9 as a number, a numeric part beats a textual one, and an extra
 * trailing component ranks higher.
 */
package com.jetbrains.toolbox

import kotlin.test.Test
import kotlin.test.assertTrue

class BuildNumberTest {
    @Test
    fun `versions compare by numeric components, not as text`() {
        assertTrue(BuildNumber("2024.10.2") > BuildNumber("2024.9.5"))
        assertTrue(BuildNumber("1.2") > BuildNumber("1.beta"))
        assertTrue(BuildNumber("1.2.0") > BuildNumber("1.2"))
    }
}
