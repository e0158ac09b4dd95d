/*
 * Plays a Skottie animation on a Canvas, scaled from the top-left corner. A LaunchedEffect keyed
 * on the animation writes a shared frame-time state once per display frame. Each write redraws the
 * canvas, which seeks to that time and renders. Without looping, playback stops on the last frame.
 */
package compose.jewel

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import org.jetbrains.skia.skottie.Animation

@Composable
public fun SkottieAnimation(
    animation: Animation,
    loop: Boolean = true,
    scale: Float = 1f,
    modifier: Modifier = Modifier,
) {
    // Keyed on the animation, so a new animation starts again from time zero.
    var frameTimeInSeconds by remember(animation) {
        mutableStateOf(0f)
    }

    Canvas(modifier) {
        withTransform({ scale(scale, scale, Offset.Zero) }) {
            drawIntoCanvas { canvas ->
                animation
                    .seekFrameTime(frameTimeInSeconds)
                    .render(canvas.nativeCanvas)
            }
        }
    }

    LaunchedEffect(animation) {
        // Long.MIN_VALUE means no start frame yet, so the next frame becomes time zero.
        var lastFrameNanos = Long.MIN_VALUE

        while (true) {
            val animationEnded = withFrameNanos { fps: Long ->
                if (lastFrameNanos == Long.MIN_VALUE) {
                    lastFrameNanos = fps
                }

                // Example: 500,000,000 ns after the start frame gives 0.5 seconds.
                val nextFrameTimeInSeconds = (fps - lastFrameNanos).toFloat() / 1_000_000_000f

                // Clamp to the last frame and restart timing on the next frame
                frameTimeInSeconds = if (nextFrameTimeInSeconds >= animation.duration) {
                    // Resetting makes the following frame the new start, so a looping animation
                    // begins again at zero.
                    lastFrameNanos = Long.MIN_VALUE
                    animation.duration
                } else {
                    nextFrameTimeInSeconds
                }

                // True only at the clamped end with looping off, which ends the loop below.
                frameTimeInSeconds == animation.duration && !loop
            }
            if (animationEnded) {
                break
            }
        }
    }
}
