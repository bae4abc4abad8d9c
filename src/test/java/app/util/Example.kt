package app.util

import com.otaliastudios.cameraview.size.AspectRatio
import com.otaliastudios.cameraview.size.Size
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The README's example: a few of the library's calls on sample input, run under Robolectric.
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        println("4:3 crop of 1920x1080: " + centerCropRect(Size(1920, 1080), AspectRatio.of(4, 3)))
        println("message: " + formatMessage("frame %s of %s", 3, 10, "extra"))
        val face = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putFloat(0.2f).putFloat(0.9f).putFloat(0.4f).array()
        val other = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putFloat(0.9f).putFloat(-0.2f).putFloat(0.1f).array()
        println("same face: " + computeSimilarityScore(face, face) + ", other face: " + computeSimilarityScore(face, other))
    }
}
