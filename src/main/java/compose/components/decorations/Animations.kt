/*
 * Shared tween specs and fade, expand and shrink transitions for Compose animations, all eased
 * with FastOutSlowInEasing. fastTween only changes the default duration and delegates to
 * defaultTween, so every transition here comes from one tween builder; the vertical variants pair
 * a fade with a size change on identical timing.
 */
package compose.components.decorations

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween

private val DEFAULT_ANIMATION_EASING: Easing = FastOutSlowInEasing

/**
 * Reorders arguments for tween, whose parameters run duration, delay, then easing; with defaults
 * this gives a 250 ms tween with no delay.
 */
fun <T> defaultTween(
    durationMillis: Int = 250,
    easing: Easing = DEFAULT_ANIMATION_EASING,
    delayMillis: Int = 0
): TweenSpec<T> = tween(durationMillis, delayMillis, easing)

fun <T> fastTween(durationMillis: Int = 120, easing: Easing = DEFAULT_ANIMATION_EASING, delayMillis: Int = 0): TweenSpec<T> =
    defaultTween(durationMillis, easing, delayMillis)

val DefaultEnterTransition: EnterTransition = fadeIn(
    animationSpec = defaultTween()
)

/**
 * The + runs fade and vertical expand together, both 250 ms, so they finish at the same moment.
 */
val DefaultVerticalExpandTransition: EnterTransition = fadeIn(
    animationSpec = defaultTween()
) + expandVertically(
    animationSpec = defaultTween()
)

/**
 * Fast variants use 120 ms instead of 250 ms.
 */
val FastEnterTransition: EnterTransition = fadeIn(
    animationSpec = fastTween()
)

val FastVerticalExpandTransition: EnterTransition = fadeIn(
    animationSpec = fastTween()
) + expandVertically(
    animationSpec = fastTween()
)

val DefaultExitTransition: ExitTransition = fadeOut(
    animationSpec = defaultTween()
)

val DefaultVerticalShrinkTransition: ExitTransition = fadeOut(
    animationSpec = defaultTween()
) + shrinkVertically(
    animationSpec = defaultTween()
)

val FastExitTransition: ExitTransition = fadeOut(
    animationSpec = fastTween()
)

val FastVerticalShrinkTransition: ExitTransition = fadeOut(
    animationSpec = fastTween()
) + shrinkVertically(
    animationSpec = fastTween()
)
