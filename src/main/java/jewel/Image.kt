/*
 * Renders a DataUrl as an image. mediaTypeToRawData splits the URL into a media type and bytes.
 * SVG bytes become a painter and any other type is decoded by Skia as an encoded bitmap, then
 * drawn with Image. Each decode is cached with remember, keyed on the DataUrl's hash code, so
 * recomposition does not parse it again. A null URL, missing data or a failed decode emits a
 * Spacer with the same modifier instead.
 */
package jewel

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.DefaultAlpha
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadSvgPainter
import com.jetbrains.toolbox.feed.DataUrl
import com.jetbrains.toolbox.feed.mediaTypeToRawData
import java.io.ByteArrayInputStream
import org.jetbrains.skia.Image as SkiaImage
import org.tinylog.kotlin.Logger

@Composable
fun ImageFromDataUrl(
    imageContent: DataUrl?,
    contentDescription: String,
    modifier: Modifier = Modifier,
    alpha: Float = DefaultAlpha,
) {
    // A null imageContent gives a null pair, so rawData is null and control falls through to the
    // Spacer.
    val (mediaType, rawData) = imageContent?.let { mediaTypeToRawData(it) } ?: (null to null)
    rawData?.let {
        when (mediaType) {
            "image/svg+xml" -> {
                val density = LocalDensity.current
                // Density is a key because the SVG painter is sized from it, so a density change
                // parses the SVG again.
                val painter = remember(imageContent.hashCode(), density) {
                    try {
                        ByteArrayInputStream(rawData).use { loadSvgPainter(it, density) }
                    } catch (t: Throwable) {
                        Logger.warn("Failed to parse SVG Image: ${t.message}")
                        // A failure caches null, so the broken image is not parsed again until the
                        // key changes.
                        null
                    }
                }
                if (painter != null) {
                    Image(
                        painter = painter,
                        contentDescription = contentDescription,
                        modifier = modifier,
                        alpha = alpha
                    )
                    // Returning here skips the fallback Spacer at the end.
                    return
                }
            }
            else -> {
                // Bitmap decoding does not use density, so only the hash code is a key.
                val imageBitmap = remember(imageContent.hashCode()) {
                    try {
                        SkiaImage.makeFromEncoded(rawData).toComposeImageBitmap()
                    } catch (t: Throwable) {
                        Logger.warn("Failed to parse bitmap image: ${t.message}")
                        null
                    }
                }
                if (imageBitmap != null) {
                    Image(
                        bitmap = imageBitmap,
                        contentDescription = contentDescription,
                        modifier = modifier,
                        alpha = alpha
                    )
                    return
                }
            }
        }
    }
    Spacer(modifier)
}
