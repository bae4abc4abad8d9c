/*
 * Top-level helpers used across the app: camera crop geometry, CMS envelope encryption to one
 * certificate, sampled and EXIF-rotated bitmap loading, argument and state checks, location
 * priority and granularity naming, face embedding comparison, and lenient message formatting. None
 * of the functions keeps state of its own, so they can be called in any order. A few depend on
 * each other: cmsEncrypt screens its inputs with isEmptyObject, decodeSampledBitmap hands rotation
 * to rotateBitmap, which frees its source through recycleBitmaps, checkPriority reports through
 * checkArgumentFormatted, and formatMessage turns every argument into text through
 * lenientToString.
 */
package app.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.media.ExifInterface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.base.Preconditions
import com.otaliastudios.cameraview.size.AspectRatio
import com.otaliastudios.cameraview.size.Size
import face.matching.FaceEmbedding
import face.matching.FaceMatcher
import face.matching.FaceTemplate
import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.math.abs
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.cms.CMSAlgorithm
import org.bouncycastle.cms.CMSEnvelopedDataGenerator
import org.bouncycastle.cms.CMSException
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator

/**
 * Returns the largest centered rectangle inside size whose aspect equals ratio, trimming only one
 * axis. For example, 1920x1080 cropped to 4:3 has a wider source (1.78 > 1.33), so width becomes
 * round(1.333*1080)=1440 and left becomes round(480/2)=240, giving Rect(240, 0, 1680, 1080).
 */
fun centerCropRect(size: Size, ratio: AspectRatio): Rect {
    var width = size.width
    var height = size.height
    // Ratios within 0.0005 of each other count as equal, so near-matches keep the full frame
    // instead of losing a pixel to rounding.
    if (abs(ratio.toFloat() - AspectRatio.of(width, height).toFloat()) <= 0.0005f) {
        return Rect(0, 0, width, height)
    }
    val left: Int
    val top: Int
    // A wider source keeps its full height and narrows the width; otherwise it keeps its full
    // width and shortens the height, centering vertically.
    if (AspectRatio.of(width, height).toFloat() > ratio.toFloat()) {
        width = Math.round(ratio.toFloat() * height)
        left = Math.round((size.width - width) / 2f)
        top = 0
    } else {
        height = Math.round(width / ratio.toFloat())
        top = Math.round((size.height - height) / 2f)
        left = 0
    }
    return Rect(left, top, left + width, top + height)
}

@Throws(IOException::class, CertificateException::class, CMSException::class)
fun cmsEncrypt(data:ByteArray?,algorithm:String?,certBytes:ByteArray?):ByteArray?{
    if(isEmptyObject(data) ||isEmptyObject(algorithm) || isEmptyObject(certBytes)){
        return null
    }
    val edGen= CMSEnvelopedDataGenerator()
    val algorithmParams:ASN1ObjectIdentifier = if(isEmptyObject(algorithm)) {
        throw IllegalArgumentException("CMS algorithm not provided!")
    } else {
        // Names match CMSAlgorithm constant names regardless of case, so "aes256_cbc" and
        // "AES256_CBC" both select AES256_CBC.
        when {
            "DES_CBC".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.DES_CBC
            }
            "DES_EDE3_CBC".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.DES_EDE3_CBC
            }
            "RC2_CBC".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.RC2_CBC
            }
            "IDEA_CBC".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.IDEA_CBC
            }
            "CAST5_CBC".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.CAST5_CBC
            }
            "AES128_CBC".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.AES128_CBC
            }
            "AES192_CBC".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.AES192_CBC
            }
            "AES256_CBC".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.AES256_CBC
            }
            "AES128_CCM".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.AES128_CCM
            }
            "AES192_CCM".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.AES192_CCM
            }
            "AES256_CCM".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.AES256_CCM
            }
            "AES128_GCM".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.AES128_GCM
            }
            "AES192_GCM".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.AES192_GCM
            }
            "AES256_GCM".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.AES256_GCM
            }
            "CAMELLIA128_CBC".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.CAMELLIA128_CBC
            }
            "CAMELLIA192_CBC".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.CAMELLIA192_CBC
            }
            "CAMELLIA256_CBC".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.CAMELLIA256_CBC
            }
            "SEED_CBC".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.SEED_CBC
            }
            "DES_EDE3_WRAP".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.DES_EDE3_WRAP
            }
            "AES128_WRAP".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.AES128_WRAP
            }
            "AES192_WRAP".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.AES192_WRAP
            }
            "AES256_WRAP".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.AES256_WRAP
            }
            "CAMELLIA128_WRAP".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.CAMELLIA128_WRAP
            }
            "CAMELLIA192_WRAP".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.CAMELLIA192_WRAP
            }
            "CAMELLIA256_WRAP".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.CAMELLIA256_WRAP
            }
            "SEED_WRAP".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.SEED_WRAP
            }
            "ECDH_SHA1KDF".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.ECDH_SHA1KDF
            }
            "ECCDH_SHA1KDF".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.ECCDH_SHA1KDF
            }
            "ECMQV_SHA1KDF".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.ECMQV_SHA1KDF
            }
            "ECDH_SHA224KDF".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.ECDH_SHA224KDF
            }
            "ECCDH_SHA224KDF".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.ECCDH_SHA224KDF
            }
            "ECMQV_SHA224KDF".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.ECMQV_SHA224KDF
            }
            "ECDH_SHA256KDF".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.ECDH_SHA256KDF
            }
            "ECCDH_SHA256KDF".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.ECCDH_SHA256KDF
            }
            "ECMQV_SHA256KDF".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.ECMQV_SHA256KDF
            }
            "ECDH_SHA384KDF".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.ECDH_SHA384KDF
            }
            "ECCDH_SHA384KDF".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.ECCDH_SHA384KDF
            }
            "ECMQV_SHA384KDF".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.ECMQV_SHA384KDF
            }
            "ECDH_SHA512KDF".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.ECDH_SHA512KDF
            }
            "ECCDH_SHA512KDF".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.ECCDH_SHA512KDF
            }
            "ECMQV_SHA512KDF".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.ECMQV_SHA512KDF
            }
            "SHA1".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.SHA1
            }
            "SHA224".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.SHA224
            }
            "SHA256".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.SHA256
            }
            "SHA384".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.SHA384
            }
            "SHA512".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.SHA512
            }
            "MD5".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.MD5
            }
            "RIPEMD128".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.RIPEMD128
            }
            "RIPEMD160".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.RIPEMD160
            }
            "RIPEMD256".equals(algorithm, ignoreCase = true) -> {
                CMSAlgorithm.RIPEMD256
            }
            else -> {
                throw IllegalArgumentException("Unknown CMS algorithm!")
            }
        }
    }
    val encGen= JceCMSContentEncryptorBuilder(algorithmParams)

    val msgBytes = CMSProcessableByteArray(data)
    val cFact = CertificateFactory.getInstance("X.509")
    // The cast requires certBytes to hold an X.509 certificate; malformed bytes fail inside
    // generateCertificate with a CertificateException.
    val cert = cFact.generateCertificate(ByteArrayInputStream(certBytes)) as X509Certificate
    // The recipient is added as key transport, so the content key generated by encGen is wrapped
    // with this certificate's public key, and only the matching private key can open the result.
    val tgen = JceKeyTransRecipientInfoGenerator(cert)
    edGen.addRecipientInfoGenerator(tgen)
    val edData = edGen.generate(msgBytes, encGen.build())
    return edData.encoded
}

/**
 * Allocates a direct buffer in native byte order holding floatCount floats at four bytes each (3
 * floats give 12 bytes), viewed as a FloatBuffer whose position starts at 0.
 */
fun allocateFloatBuffer(floatCount: Int): FloatBuffer {
    val bb = ByteBuffer.allocateDirect(floatCount * java.lang.Float.BYTES).order(ByteOrder.nativeOrder())
    bb.limit(bb.capacity())
    return bb.asFloatBuffer()
}

/**
 * Decodes the image at file, downsampled by a power of two so it stays above the requested size,
 * in RGB_565 (two bytes per pixel, no alpha), then rotates it upright from its EXIF orientation.
 * Returns null when the file cannot be decoded.
 */
fun decodeSampledBitmap(file: String, reqWidth: Int, reqHeight: Int): Bitmap? {
    val options = BitmapFactory.Options()
    // The first pass reads only the dimensions into outWidth and outHeight without allocating
    // pixels.
    options.inJustDecodeBounds = true
    BitmapFactory.decodeFile(file, options)
    val (width: Int, height: Int) = options.outWidth to options.outHeight
    var inSampleSize = 1
    if (height > reqHeight || width > reqWidth) {
        val halfWidth: Int = width / 2
        val halfHeight: Int = height / 2
        // Doubling stops before either half-dimension drops to the request. For 4000x3000
        // requested at 1000x750, halves are 2000x1500; 1500/1>750 and 2000/1>1000 give 2, then
        // 1500/2=750 is not above 750, so the sample size stays 2 and the decode is about
        // 2000x1500.
        while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
            inSampleSize *= 2
        }
    }
    options.inSampleSize = inSampleSize
    options.inJustDecodeBounds = false
    options.inPreferredConfig = Bitmap.Config.RGB_565
    var bitmap = BitmapFactory.decodeFile(file, options)
    if(bitmap != null)
        // Any failure reading EXIF is caught and ignored, leaving the decoded bitmap unrotated;
        // only the three pure-rotation orientations are handled, and mirrored ones pass through
        // unchanged.
        try {
            val exifInterface = ExifInterface(file)
            when (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_180 -> {
                    bitmap = rotateBitmap(bitmap, 180f)
                }
                ExifInterface.ORIENTATION_ROTATE_90 -> {
                    bitmap = rotateBitmap(bitmap, 90f)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    bitmap = rotateBitmap(bitmap, 270f)
                }
            }
        } catch (e: Exception) {
        }

    return bitmap
}
/**
 * Recycles each non-null bitmap that is not already recycled; null entries and repeated bitmaps
 * are skipped, so calling it twice on the same bitmap is harmless.
 */
fun recycleBitmaps(vararg bitmaps: Bitmap?) {
    bitmaps.forEach {
        if (it!=null && !it.isRecycled) {
            it.recycle()
        }
    }
}

/**
 * Completes source from a Google API Status: success sets result, and failure sets a
 * ResolvableApiException when the status carries a resolution, otherwise a plain ApiException.
 * source must not already be completed, since a TaskCompletionSource accepts only one outcome.
 */
fun <ResultT> completeTask(status:  Status, result: ResultT, source: TaskCompletionSource<ResultT>) {
    if (status.isSuccess) {
        source.setResult(result)
    } else {
        source.setException(if (status.hasResolution()) ResolvableApiException(status) else ApiException(status))
    }
}

/**
 * Identity first, then equals, so two nulls are equal and a single null never reaches equals.
 */
fun objectsEqual( a: Any?, b: Any?): Boolean {
    return a === b || a != null && a == b
}
 /**
  * Returns priority unchanged when it is one of the four Priority constants HIGH_ACCURACY,
  * BALANCED_POWER_ACCURACY, LOW_POWER or PASSIVE; any other value throws IllegalArgumentException
  * with the number in the message.
  */
 fun checkPriority( priority: Int): Int {
    var isValid = true
    if (!(priority == Priority.PRIORITY_HIGH_ACCURACY || priority == Priority.PRIORITY_BALANCED_POWER_ACCURACY || priority == Priority.PRIORITY_LOW_POWER)) {
        isValid = false
        if (priority == Priority.PRIORITY_PASSIVE) {
            isValid = true
        }
    }
    checkArgumentFormatted(isValid, "priority %d must be a Priority.PRIORITY_* constant",priority)
    return priority
}
 /**
  * Maps each of the four Priority constants to its name without the PRIORITY_ prefix; any other
  * value throws an IllegalArgumentException with no message.
  */
 fun priorityToString(priority: Int): String {
    return when (priority) {
        Priority.PRIORITY_BALANCED_POWER_ACCURACY -> "BALANCED_POWER_ACCURACY"

        Priority.PRIORITY_HIGH_ACCURACY -> "HIGH_ACCURACY"

        Priority.PRIORITY_LOW_POWER -> "LOW_POWER"

        Priority.PRIORITY_PASSIVE -> "PASSIVE"

        else-> throw IllegalArgumentException()
    }
}
 /**
  * Unlike priorityToString, the names returned here keep their GRANULARITY_ prefix; unknown values
  * throw IllegalArgumentException.
  */
 fun granularityToString(granularity: Int): String {
    return when (granularity) {
        Granularity.GRANULARITY_COARSE -> "GRANULARITY_COARSE"

        Granularity.GRANULARITY_FINE -> "GRANULARITY_FINE"

        Granularity.GRANULARITY_PERMISSION_LEVEL -> "GRANULARITY_PERMISSION_LEVEL"

        else->throw IllegalArgumentException()
    }
}
 fun checkArgument( expression: Boolean) {
    if (!expression) {
        throw IllegalArgumentException()
    }
}
 /**
  * A null errorMessage still produces the message "null", because toString is applied to the
  * nullable value.
  */
 fun checkArgument( expression: Boolean, errorMessage: Any?) {
    if (!expression) {
        throw IllegalArgumentException(errorMessage.toString())
    }
}

 /**
  * The template uses String.format syntax, so %d and other specifiers work; a null template fails
  * with a NullPointerException, but only when expression is false.
  */
 fun checkArgumentFormatted( expression: Boolean, errorMessageTemplate: String?, vararg errorMessageArgs: Any?) {
    if (!expression) {
        throw IllegalArgumentException(String.format(errorMessageTemplate!!, *errorMessageArgs))
    }
}
 fun requireArgument( expression: Boolean) {
    if (!expression) {
        throw IllegalArgumentException()
    }
}
 /**
  * Throws unless the calling thread's Looper is the handler's; a thread with no Looper fails too,
  * and the message names both threads or says "null current looper".
  */
 fun checkOnLooperThread(handler: Handler) {
    val looper = Looper.myLooper()
    if (looper != handler.looper) {
        throw IllegalStateException(
            "Must be called on " + handler.looper.thread.name + " thread, but got " + (looper?.thread?.name ?: "null current looper") + "."
        )
    }
}

 /**
  * Rejects only null and zero-length strings, so whitespace such as " " passes, unlike
  * isEmptyObject, which trims first.
  */
 fun checkNotEmpty( string: String?): String? {
    if (TextUtils.isEmpty(string)) {
        throw IllegalArgumentException("Given String is empty or null")
    } else {
        return string
    }
}
 /**
  * Returns reference typed as non-null, or throws NullPointerException with the message text,
  * which reads "null" when errorMessage is null.
  */
 fun <T> checkNotNullWithMessage( reference: T?, errorMessage: Any?): T {
    if (reference == null) {
        throw NullPointerException(errorMessage.toString())
    } else {
        return reference
    }
}

 fun checkState( expression: Boolean, errorMessage: Any?) {
    if (!expression) {
        throw IllegalStateException(errorMessage.toString())
    }
}

/**
 * Converts to Char only when no bits are lost: toInt then toChar keep the low 16 bits, and
 * comparing the code back to value catches the loss. 65 gives 'A', while 65536 maps to code 0 and
 * -1 to 65535, so both throw IllegalArgumentException.
 */
fun toCharExact(value: Long): Char {
    val result = value.toInt().toChar()
    Preconditions.checkArgument(result.code.toLong() == value, "Out of range: %s", value)
    return result
}


/**
 * Wraps each byte array as the single embedding of its own template, with ids 1 and 2, and returns
 * the score from FaceMatcher.compare with its threshold set to 12.
 */
fun computeSimilarityScore(first: ByteArray, second: ByteArray): Float {
    val faceEmbeddingA = FaceEmbedding()
    faceEmbeddingA.setData(first)

    val faceTemplateA = FaceTemplate()
    faceTemplateA.embeddings.add(faceEmbeddingA)
    faceTemplateA.setId(1)

    val faceEmbeddingB = FaceEmbedding()
    faceEmbeddingB.setData(second)

    val faceTemplateB = FaceTemplate()
    faceTemplateB.embeddings.add(faceEmbeddingB)
    faceTemplateB.setId(2)

    val faceMatcher = FaceMatcher()

    faceMatcher.setThreshold(12F)

    return faceMatcher.compare(faceTemplateA, faceTemplateB)
}

/**
 * Linear scan that stops at the first match; an empty array returns false.
 */
fun containsInt(array: IntArray, value: Int): Boolean {
    for (x in array) {
        if (value == x) {
            return true
        }
    }
    return false
}

/**
 * Same test as objectsEqual: identity first, then equals only when left is not null.
 */
fun nullSafeEquals( left: Any?, right: Any?): Boolean {
    return left === right || left != null && left == right
}
/**
 * Returns first unless it is null; second is returned even when it is null itself.
 */
fun <T> firstNonNull( first: T?, second: T): T {
    if (first != null) {
        return first
    } else {
        return second
    }
}
/**
 * Builds a new map with exactly two keys, "sql" and "arguments", both read from the object
 * returned by stmt.f().
 */
fun statementToMap(stmt: f.j.a.J.b): Map<String, Any?> {
    val args = stmt.f()
    val res = HashMap<String, Any?>()
    res["sql"] = args.c()
    res["arguments"] = args.b()
    return res
}



/**
 * True on API level 26 and above.
 */
fun isAtLeastOreo() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

/**
 * True on API level 28 and above.
 */
fun isAtLeastPie() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

/**
 * Treats null, blank strings and empty arrays, collections and maps as empty. Strings are trimmed
 * of every char at or below space, so "  \t" is empty; other CharSequences go through their string
 * form; primitive arrays such as an empty IntArray are measured by reflection; any other object,
 * including an empty Iterable that is not a Collection, counts as non-empty.
 */
fun isEmptyObject(obj: Any?): Boolean {
	return when (obj) {
		null -> true
		is String -> obj.trim { it <= ' ' }.isEmpty()
		is CharSequence -> isEmptyObject(obj.toString())
		is Array<*> -> obj.isEmpty()
		is Collection<*> -> obj.isEmpty()
		is Map<*, *> -> obj.isEmpty()
		else -> {
			val clazz = obj.javaClass
			if (clazz.isArray && clazz.componentType.isPrimitive) {
				java.lang.reflect.Array.getLength(obj) == 0
			} else {
				false
			}
		}
	}
}

/**
 * Returns a new array with the same values, so writes to the copy do not reach the original.
 */
fun FloatArray.Clone(): FloatArray {
   return this.clone()
}


/**
 * Returns a copy rotated by rotationDegrees around the bitmap's center with filtering; 90 and 270
 * swap width and height. The input is recycled when a new bitmap is produced, so callers must use
 * only the returned bitmap afterwards.
 */
fun rotateBitmap(bitmap:Bitmap,rotationDegrees: Float): Bitmap{
    var result = bitmap
    if (rotationDegrees != 0f) {
        val matrix = Matrix()
        matrix.setRotate(
            rotationDegrees, bitmap.width / 2f,
            bitmap.height / 2f
        )
        val converted = Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width,
            bitmap.height, matrix, true
        )
        // createBitmap can return the same instance, and that case must not be recycled because it
        // is the result.
        if (result != converted) {
            recycleBitmaps(result)
            result = converted
        }
    }
    return result
}
/**
 * Substitutes arguments only into literal %s placeholders; other % sequences stay as written.
 * Missing arguments leave placeholders as they are, and extra ones are appended in brackets: "a %s
 * b" with 1 and 2 gives "a 1 b [2]", while "x %s %s" with "A" gives "x A %s".
 */
fun formatMessage(
    template: String,
    vararg args: Any?
): String {
    // Every argument is turned into text up front, so a toString that throws yields a marker
    // string instead of aborting the whole message.
    val array = arrayOf<Any?>(*args)
    for (i in array.indices) {
        array[i] = lenientToString(array[i])
    }

    // start substituting the arguments into the '%s' placeholders
    val builder =
        StringBuilder(template.length + 16 * array.size)
    var templateStart = 0
    var i = 0
    while (i < array.size) {
        val placeholderStart = template.indexOf("%s", templateStart)
        if (placeholderStart == -1) {
            break
        }
        builder.append(template, templateStart, placeholderStart)
        builder.append(array[i++])
        templateStart = placeholderStart + 2
    }
    builder.append(template, templateStart, template.length)

    // if we run out of placeholders, append the extra args in square braces
    if (i < array.size) {
        builder.append(" [")
        builder.append(array[i++])
        while (i < array.size) {
            builder.append(", ")
            builder.append(array[i++])
        }
        builder.append(']')
    }
    return builder.toString()
}
/**
 * Returns o.toString(), which is "null" for null. If toString throws, it logs a warning and
 * returns a marker of the form <ClassName@hexIdentityHash threw ExceptionClass>.
 */
fun lenientToString(o: Any?): String? {
    return try {
        o.toString()
    } catch (e: Exception) {
        // Default toString() behavior - see Object.toString()
        val objectToString = o!!.javaClass.name + '@' + Integer.toHexString(System.identityHashCode(o))
        Logger.getLogger("com.google.common.base.Strings")
            .logp(
                Level.WARNING,
                "com.google.common.base.Strings",
                "lenientToString",
                "Exception during lenientFormat for $objectToString",
                e
            )
        "<" + objectToString + " threw " + e.javaClass.name + ">"
    }
}
