package app.util

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.media.ExifInterface
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.TaskCompletionSource
import com.otaliastudios.cameraview.size.AspectRatio
import com.otaliastudios.cameraview.size.Size
import java.io.File
import java.io.FileOutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPairGenerator
import java.security.cert.CertificateException
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSEnvelopedData
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppUtilsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun centerCropRectTrimsTheLongerSide() {
        assertEquals(android.graphics.Rect(240, 0, 1680, 1080), centerCropRect(Size(1920, 1080), AspectRatio.of(4, 3)))
        assertEquals(android.graphics.Rect(0, 420, 1080, 1500), centerCropRect(Size(1080, 1920), AspectRatio.of(1, 1)))
        assertEquals(android.graphics.Rect(0, 0, 1920, 1080), centerCropRect(Size(1920, 1080), AspectRatio.of(16, 9)))
    }

    @Test
    fun cmsEncryptOpensWithTheCertificatesKey() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val name = X500Name("CN=test")
        val cert = JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(), Date(System.currentTimeMillis() + 86400000L), name, keys.public)
            .build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private)).encoded
        val data = "secret".toByteArray()
        for (algorithm in listOf("AES128_CBC", "aes256_gcm")) {
            val recipient = CMSEnvelopedData(cmsEncrypt(data, algorithm, cert)).recipientInfos.recipients.first()
            assertArrayEquals(data, recipient.getContent(JceKeyTransEnvelopedRecipient(keys.private)))
        }
        assertNull(cmsEncrypt(null, "AES128_CBC", cert))
        assertNull(cmsEncrypt(ByteArray(0), "AES128_CBC", cert))
        assertNull(cmsEncrypt(data, " ", cert))
        assertEquals("Unknown CMS algorithm!", assertThrows(IllegalArgumentException::class.java) { cmsEncrypt(data, "ROT13", cert) }.message)
        assertThrows(CertificateException::class.java) { cmsEncrypt(data, "AES128_CBC", byteArrayOf(1, 2, 3)) }
    }

    @Test
    fun allocateFloatBufferIsDirectAndNative() {
        val buffer = allocateFloatBuffer(5)
        assertEquals(5, buffer.capacity())
        assertTrue(buffer.isDirect)
        assertEquals(ByteOrder.nativeOrder(), buffer.order())
    }

    @Test
    fun decodeSampledBitmapSamplesAndTurnsUpright() {
        val file = File(tmp.root, "photo.jpg")
        FileOutputStream(file).use { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val plain = decodeSampledBitmap(file.path, 100, 50)!!
        assertEquals(listOf(200, 100), listOf(plain.width, plain.height))
        assertEquals(Bitmap.Config.RGB_565, plain.config)
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
        val turned = decodeSampledBitmap(file.path, 100, 50)!!
        assertEquals(listOf(100, 200), listOf(turned.width, turned.height))
    }

    @Test
    fun rotateBitmapSwapsSidesAndRecyclesTheOriginal() {
        val original = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888)
        val rotated = rotateBitmap(original, 90f)
        assertEquals(listOf(10, 30), listOf(rotated.width, rotated.height))
        assertTrue(original.isRecycled)
        assertSame(rotated, rotateBitmap(rotated, 0f))
    }

    @Test
    fun recycleBitmapsSkipsNullsAndRecycled() {
        val first = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        val second = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).apply { recycle() }
        recycleBitmaps(first, null, second)
        assertTrue(first.isRecycled)
    }

    @Test
    fun completeTaskSetsResultOrTheMatchingException() {
        val success = TaskCompletionSource<String>()
        completeTask(Status.RESULT_SUCCESS, "done", success)
        assertEquals("done", success.task.result)

        val app = RuntimeEnvironment.getApplication()
        val intent = PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        val resolvable = TaskCompletionSource<String>()
        completeTask(Status(CommonStatusCodes.RESOLUTION_REQUIRED, "fix", intent), "x", resolvable)
        assertTrue(resolvable.task.exception is ResolvableApiException)

        val failed = TaskCompletionSource<String>()
        completeTask(Status(CommonStatusCodes.ERROR), "x", failed)
        val exception = failed.task.exception
        assertTrue(exception is ApiException && exception !is ResolvableApiException)
    }

    @Test
    fun equalityIsNullSafe() {
        for (equal in listOf(::objectsEqual, ::nullSafeEquals)) {
            assertTrue(equal(null, null))
            assertFalse(equal(null, "a"))
            assertTrue(equal(String(charArrayOf('a')), "a"))
        }
    }

    @Test
    fun checkPriorityAcceptsOnlyPriorityConstants() {
        val priorities = listOf(Priority.PRIORITY_HIGH_ACCURACY, Priority.PRIORITY_BALANCED_POWER_ACCURACY, Priority.PRIORITY_LOW_POWER, Priority.PRIORITY_PASSIVE)
        assertEquals(priorities, priorities.map { checkPriority(it) })
        assertEquals("priority 7 must be a Priority.PRIORITY_* constant", assertThrows(IllegalArgumentException::class.java) { checkPriority(7) }.message)
    }

    @Test
    fun priorityAndGranularityNames() {
        assertEquals("LOW_POWER", priorityToString(Priority.PRIORITY_LOW_POWER))
        assertEquals("GRANULARITY_FINE", granularityToString(Granularity.GRANULARITY_FINE))
        assertThrows(IllegalArgumentException::class.java) { priorityToString(7) }
        assertThrows(IllegalArgumentException::class.java) { granularityToString(7) }
    }

    @Test
    fun preconditionsPassOrThrowWithTheirMessage() {
        checkArgument(true)
        checkArgument(true, "unused")
        checkArgumentFormatted(true, null)
        requireArgument(true)
        checkState(true, "unused")
        assertEquals("a", checkNotEmpty("a"))
        assertEquals("b", checkNotNullWithMessage("b", "unused"))
        assertThrows(IllegalArgumentException::class.java) { checkArgument(false) }
        assertThrows(IllegalArgumentException::class.java) { requireArgument(false) }
        assertEquals("bad", assertThrows(IllegalArgumentException::class.java) { checkArgument(false, "bad") }.message)
        assertEquals("bad 3", assertThrows(IllegalArgumentException::class.java) { checkArgumentFormatted(false, "bad %d", 3) }.message)
        assertEquals("Given String is empty or null", assertThrows(IllegalArgumentException::class.java) { checkNotEmpty("") }.message)
        assertEquals("gone", assertThrows(NullPointerException::class.java) { checkNotNullWithMessage(null, "gone") }.message)
        assertEquals("off", assertThrows(IllegalStateException::class.java) { checkState(false, "off") }.message)
    }

    @Test
    fun checkOnLooperThreadNamesBothThreads() {
        checkOnLooperThread(Handler(Looper.getMainLooper()))
        val worker = HandlerThread("worker").apply { start() }
        try {
            val message = assertThrows(IllegalStateException::class.java) { checkOnLooperThread(Handler(worker.looper)) }.message
            assertEquals("Must be called on worker thread, but got ${Thread.currentThread().name}.", message)
        } finally {
            worker.quit()
        }
    }

    @Test
    fun toCharExactRejectsOutOfRange() {
        assertEquals('A', toCharExact(65))
        assertEquals("Out of range: 65536", assertThrows(IllegalArgumentException::class.java) { toCharExact(65536) }.message)
    }

    @Test
    fun computeSimilarityScoreRanksIdenticalHigher() {
        fun embedding(vararg values: Float) =
            ByteBuffer.allocate(values.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { values.forEach { putFloat(it) } }.array()
        val face = embedding(0.2f, 0.9f, 0.4f)
        assertTrue(computeSimilarityScore(face, face.copyOf()) > computeSimilarityScore(face, embedding(0.9f, -0.2f, 0.1f)))
    }

    @Test
    fun containsIntFindsPresentValues() {
        assertTrue(containsInt(intArrayOf(1, 2, 3), 3))
        assertFalse(containsInt(intArrayOf(1, 2, 3), 4))
        assertFalse(containsInt(IntArray(0), 1))
    }

    @Test
    fun firstNonNullPrefersTheFirst() {
        assertEquals("a", firstNonNull("a", "b"))
        assertEquals("b", firstNonNull(null, "b"))
    }

    @Test
    fun statementToMapGivesSqlAndArguments() {
        val map = statementToMap(f.j.a.J.b("SELECT * FROM t WHERE a = ? AND b = ?", listOf(1, "x")))
        assertEquals(mapOf("sql" to "SELECT * FROM t WHERE a = ? AND b = ?", "arguments" to listOf(1, "x")), map)
    }

    @Test
    fun versionChecksHoldOnSdk35() {
        assertTrue(isAtLeastOreo())
        assertTrue(isAtLeastPie())
    }

    @Test
    fun isEmptyObjectCoversEachKind() {
        listOf(null, " \t", StringBuilder(" "), arrayOf<Any>(), IntArray(0), emptyList<Any>(), emptyMap<Any, Any>())
            .forEach { assertTrue("$it", isEmptyObject(it)) }
        listOf("a", arrayOf(1), IntArray(1), listOf(1), mapOf(1 to 1), Any())
            .forEach { assertFalse("$it", isEmptyObject(it)) }
    }

    @Test
    fun cloneCopiesTheArray() {
        val original = floatArrayOf(1f, 2f)
        val copy = original.Clone()
        assertNotSame(original, copy)
        assertArrayEquals(original, copy, 0f)
    }

    @Test
    fun formatMessageIsLenient() {
        assertEquals("a 1 b 2 [3]", formatMessage("a %s b %s", 1, 2, 3))
        assertEquals("a 1 b %s", formatMessage("a %s b %s", 1))
        val broken = object : Any() {
            override fun toString(): String = throw IllegalStateException()
        }
        val shown = broken.javaClass.name + "@" + Integer.toHexString(System.identityHashCode(broken))
        assertEquals("<$shown threw java.lang.IllegalStateException>", formatMessage("%s", broken))
    }
}
