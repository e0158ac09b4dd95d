/*
 * Scales any number by the 8.dp grid step, so 1.5.unit is 12.dp; the JvmName annotations keep the
 * otherwise identical JVM signatures apart.
 */
package jewel

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The layout grid step: every size in the kit is a multiple of it. */
private val UNIT = 8.dp

val Number.unit: Dp
    get() = UNIT * toFloat()

val Number.u: Dp
    @JvmName("u") get() = unit

@JvmName("unitOf")
fun getUnit(value: Number): Dp = value.unit

@JvmName("unitOfReceiver")
fun Number.getUnit(): Dp = unit
