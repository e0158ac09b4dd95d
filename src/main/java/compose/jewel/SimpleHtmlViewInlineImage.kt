/*
 * Draws an inline HTML image, either as a static Compose bitmap or, for URLs ending in .gif, as an
 * animation played by a Skia codec built from the raw bytes. The GIF path turns the dp size into
 * pixels and scales each frame by that size over the decoded image's pixel size.
 */
package compose.jewel

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image as SkiaImage

private class SimpleHtmlViewInlineImage(
    private val url: String,
    private val density: Density,
    private val image: SkiaImage,
    private val actualWidth: Float,
    private val actualHeight: Float,
    private val data: ByteArray,
) {
    @Composable
    operator fun invoke(alt: String) {
        // Only the URL suffix decides this, and the check is case-sensitive, so a name ending in
        // .GIF takes the static path.
        val isAnimatedGif = url.endsWith(".gif")
        if (isAnimatedGif) {
            with(density) {
                // Example: actualWidth 100 at density 2 is 200 px, and with a 50 px wide image
                // scaleX is 4.
                val scaleX = actualWidth.dp.toPx() / image.width.toFloat()
                val scaleY = actualHeight.dp.toPx() / image.height.toFloat()
                // The codec is built from the raw bytes once per data and closed when it leaves.
                val codec = remember(data) { Codec.makeFromData(data = Data.makeFromBytes(bytes = data)) }
                DisposableEffect(codec) { onDispose { codec.close() } }
                GifAnimation(
                    codec = codec,
                    scaleX = scaleX,
                    scaleY = scaleY,
                    modifier = Modifier.size(actualWidth.dp, actualHeight.dp),
                )
            }
        } else {
            Image(bitmap = image.toComposeImageBitmap(), contentDescription = alt)
        }
    }
}
