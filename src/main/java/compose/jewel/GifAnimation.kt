package compose.jewel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Image

internal class GifAnimation(private val codec: Codec) {
    private val bitmap = Bitmap().apply { allocPixels(codec.imageInfo) }
    /**
     * Frame durations in milliseconds become nanoseconds to match update; for example, 100 ms
     * becomes 100,000,000.
     */
    private val durations = codec.framesInfo.map { 1_000_000 * it.duration.toLong() }
    private val total = durations.sum()

    /**
     * -1 means not started; the first update sets the animation's time origin.
     */
    private var startTime = -1L
    private var lastFrame = 0
    private var lastDuration = 0L

    internal var frame by mutableStateOf(0)

    fun update(nanos: Long) {
        if (startTime == -1L) startTime = nanos
        // The modulo makes playback loop over the total duration.
        frame = frameOf((nanos - startTime) % total)
    }

    private fun frameOf(time: Long): Int {
        // The scan resumes from the last frame found, so steady playback costs little per call.
        var offset = lastDuration
        for (index in lastFrame until durations.size) {
            if (offset >= time) {
                lastFrame = index
                lastDuration = offset
                return index
            }
            offset += durations[index]
        }
        // When the time is past the last frame, the cache resets and frame 0 is shown.
        lastFrame = 0
        lastDuration = 0
        return 0
    }

    fun draw(canvas: Canvas) {
        // The frame is decoded again into the shared bitmap on every draw.
        codec.readPixels(bitmap, frame)
        canvas.drawImage(Image.makeFromBitmap(bitmap), 0f, 0f)
    }
}
