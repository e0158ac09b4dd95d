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
        // The modulo makes playback loop over the total duration; a still image (no frame
        // durations) stays on its first frame.
        if (total > 0) frame = frameOf((nanos - startTime) % total)
    }

    /** The frame shown at `time`: the one whose span [start, start + duration) holds it. */
    private fun frameOf(time: Long): Int {
        // The scan resumes from the last frame found, so steady playback costs little per call;
        // once playback loops back, it starts over from the first frame.
        if (time < lastDuration) {
            lastFrame = 0
            lastDuration = 0
        }
        var start = lastDuration
        for (index in lastFrame until durations.size) {
            if (time < start + durations[index]) {
                lastFrame = index
                lastDuration = start
                return index
            }
            start += durations[index]
        }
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
