/*
 * Plays an animated image decoded by a Skia codec: a frame loop passes each frame's timestamp to a
 * remembered drawable, and a canvas draws that drawable scaled.
 */
package compose.jewel

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas

import org.jetbrains.skia.Codec

@Composable
fun GifAnimation(
    codec: Codec,
    scaleX: Float,
    scaleY: Float,
    modifier: Modifier = Modifier
) {
    // Keyed on codec, so a new codec builds a new drawable and restarts the frame loop below.
    val drawable = remember(codec) { GifAnimation(codec) }
    LaunchedEffect(drawable) {
        // Runs until the effect is cancelled, which ends it at withFrameNanos.
        while (true) withFrameNanos { nanos ->
            drawable.update(nanos)
        }
    }
    Canvas(modifier) {
        withTransform({
            // The zero pivot scales from the top-left corner.
            scale(
                scaleX, scaleY,
                pivot = Offset.Zero
            )
        }) {
            drawable.draw(drawContext.canvas.nativeCanvas)
        }
    }
}
