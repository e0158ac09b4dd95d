/*
 * Shows or hides content through AnimatedVisibility, driven by a remembered
 * MutableTransitionState, and reports when each transition starts and ends through optional
 * callbacks. A remembered flag records whether a transition is in progress, and SideEffect blocks
 * update it once composition has been applied. FastFadeInOut only changes the default transitions.
 */
package compose.components.decorations

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

@Composable
fun FadeInOut(
    visible: Boolean,
    modifier: Modifier = Modifier,
    enter: EnterTransition = DefaultEnterTransition,
    exit: ExitTransition = DefaultExitTransition,
    onAnimationStart: ((Boolean) -> Unit)? = null,
    onAnimationEnd: ((Boolean) -> Unit)? = null,
    content: @Composable AnimatedVisibilityScope.() -> Unit,
) {
    // Remembered so the state survives recomposition; since current and target both start at the
    // first visible value, the first composition shows no animation.
    val visibleState = remember { MutableTransitionState(visible) }
    // Retargeting on every recomposition starts a transition whenever visible changes.
    visibleState.targetState = visible

    // Whether an animation is running, so start/end callbacks fire once per transition
    var animatedState by remember {
        mutableStateOf(false)
    }

    AnimatedVisibility(
        visibleState = visibleState,
        modifier = modifier,
        enter = enter,
        exit = exit,
        content = content
    )

    // Idle means the current state has reached the target and nothing is running.
    if (visibleState.isIdle) {
        if (animatedState) {
            SideEffect {
                animatedState = false
                // currentState now equals the final visibility, for example true after showing.
                onAnimationEnd?.invoke(visibleState.currentState)
            }
        }
    } else {
        SideEffect {
            // The guard makes start fire once per transition, even if several non-idle
            // compositions happen; currentState still holds the old visibility here.
            if (!animatedState) {
                onAnimationStart?.invoke(visibleState.currentState)
            }
            animatedState = true
        }
    }
}

@Composable
fun FastFadeInOut(
    visible: Boolean,
    modifier: Modifier = Modifier,
    enter: EnterTransition = FastEnterTransition,
    exit: ExitTransition = FastExitTransition,
    onAnimationStart: ((Boolean) -> Unit)? = null,
    onAnimationEnd: ((Boolean) -> Unit)? = null,
    content: @Composable AnimatedVisibilityScope.() -> Unit,
) {
    FadeInOut(
        visible = visible,
        modifier = modifier,
        enter = enter,
        exit = exit,
        onAnimationStart = onAnimationStart,
        onAnimationEnd = onAnimationEnd,
        content = content
    )
}
