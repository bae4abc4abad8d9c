// Stand-in for the face-matching SDK's FaceEmbedding, which no registry serves: only the members
// that AppUtils.kt calls.
package face.matching

import java.nio.ByteBuffer
import java.nio.ByteOrder

class FaceEmbedding {
    var vector = FloatArray(0)
        private set

    // The bytes are one face's embedding, read as little-endian 32-bit floats.
    fun setData(data: ByteArray) {
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
        vector = FloatArray(buffer.remaining())
        buffer.get(vector)
    }
}
