/*
 * Provides stateless helpers for an image-loading pipeline: it detects image types from header
 * bytes, MIME strings or file extensions, reads EXIF orientation, and decodes bitmaps at a reduced
 * size. A bitmap decode passes one BitmapFactory.Options instance through three calls in order.
 * decodeBounds fills in the source size and MIME. computeTargetSize reads those values, then sets
 * inSampleSize and returns the desired size. decodeBitmap uses that size and the options to
 * decode, scale or crop, and apply the EXIF flip and rotation. Animated data goes through
 * decodeFirstFrame instead, which renders one frame and reuses scaleBitmap.
 */
package com.sysatro.cache

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import com.sysatro.frame.FirstFrameDecoder
import com.sysatro.frame.FrameSequence
import okio.ByteString
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.max
import kotlin.math.min

/**
 * 位图解码、变换与辅助工具
 */
object BitmapUtils {

    private val UNICODE_ESCAPE = Pattern.compile("(\\\\u(\\p{XDigit}{4}))")

    val userAgent: String by lazy {
        // Falls back to "sysatro" when the http.agent property is unset.
        System.getProperty("http.agent")?.let { escapeUnicode(it) } ?: "sysatro"
    }

    /** 根据 MIME / outMime 选择默认位图配置 */
    fun chooseConfig(mimeType: String?, outMimeType: String?, defaultConfig: Bitmap.Config): Bitmap.Config {
        var mime = mimeType
        // The decoder-reported type overrides the declared one only when the declared type is PNG.
        // For example, declared "image/png" with out "image/jpeg" gives RGB_565, while declared
        // jpeg with out png still gives RGB_565.
        if (outMimeType != null) {
            if (mimeType == "image/png" && outMimeType != "image/png") {
                mime = outMimeType
            }
        }
        return when (mime) {
            "image/png" -> Bitmap.Config.ARGB_8888
            "image/jpg", "image/jpeg" -> Bitmap.Config.RGB_565
            else -> defaultConfig
        }
    }

    fun isGifMime(mimeType: String?): Boolean = "image/gif" == mimeType

    fun isWebpMime(mimeType: String?): Boolean = "image/webp" == mimeType

    /**
     * Returns false for null or fewer than three bytes; otherwise it compares the first three
     * bytes against fixed values.
     */
    fun isGifData(bytes: ByteArray?): Boolean {
        val data = bytes ?: return false
        return data.size >= 3 &&
            data[0] == 0x47.toByte() &&
            data[1] == 0x49.toByte() &&
            data[2] == 0x46.toByte()
    }

    /**
     * Needs at least 14 bytes. Bytes 0–3 and 8–13 are compared against fixed values, and bytes 4–7
     * are not checked.
     */
    fun isWebpData(bytes: ByteArray?): Boolean {
        val data = bytes ?: return false
        if (data.size < 14) return false
        if (!(data[0] == 0x52.toByte() && data[1] == 0x49.toByte() && data[2] == 0x46.toByte() && data[3] == 0x46.toByte())) {
            return false
        }
        return data[8] == 0x57.toByte() &&
            data[9] == 0x45.toByte() &&
            data[10] == 0x42.toByte() &&
            data[11] == 0x50.toByte() &&
            data[12] == 0x56.toByte() &&
            data[13] == 0x50.toByte()
    }

    /** 仅解码宽高/MIME（inJustDecodeBounds） */
    fun decodeBounds(
        inputStream: InputStream? = null,
        bytes: ByteArray? = null,
        options: BitmapFactory.Options
    ) {
        // Either source is enough; when both are given, only the stream is used.
        if (inputStream == null && bytes == null) {
            throw IllegalArgumentException("inputStream and bytes can not empty at the same time")
        }
        // In bounds mode BitmapFactory only fills outWidth, outHeight and outMimeType, without
        // allocating pixels.
        options.inJustDecodeBounds = true
        if (inputStream != null) {
            BitmapFactory.decodeStream(inputStream, null, options)
        } else if (bytes != null) {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            // Byte input with no reported type falls back to header detection, which recognises
            // only GIF and WebP; stream input gets no such fallback.
            if (options.outMimeType.isNullOrEmpty()) {
                detectImageType(bytes)?.let { options.outMimeType = it }
            }
        }
        // Resetting the flag lets the same options object be passed on to a full decode.
        options.inJustDecodeBounds = false
    }

    /**
     * 计算目标像素尺寸并设置 inSampleSize
     * @return IntArray(width, height)
     */
    fun computeTargetSize(
        options: BitmapFactory.Options,
        exifOptions: ExifOptions? = null,
        reqWidth: Int,
        reqHeight: Int,
        request: LoadRequest
    ): IntArray {
        // A rotation of 90 or 270 means the displayed image has swapped sides, so the request is
        // fitted against swapped source sides. For example, outWidth 4000 and outHeight 3000 with
        // rotation 90 become oWidth 3000 and oHeight 4000.
        val swapWh = exifOptions != null && exifOptions.rotation % 180 != 0
        val oWidth = if (swapWh) options.outHeight else options.outWidth
        val oHeight = if (swapWh) options.outWidth else options.outHeight
        options.inJustDecodeBounds = false

        // Example with no EXIF and no centerInside: a request of 400x0 on a 4000x3000 source gives
        // width 400 and height 3000*(400/4000)=300.
        val width = if (request.centerInside && reqWidth > 0) reqWidth else calculateScaledDimension(reqWidth, reqHeight, oWidth, oHeight)
        val height = if (request.centerInside && reqHeight > 0) reqHeight else calculateScaledDimension(reqHeight, reqWidth, oHeight, oWidth)

        // For that example the ratio is min(10, 10)=10, so inSampleSize doubles 1→2→4→8 and stops
        // before 16.
        options.inSampleSize = calculateInSampleSize(oWidth, oHeight, width, height)
        // The result is swapped back into raw orientation, because decodeBitmap compares it with
        // the unrotated decoded bitmap and rotates afterwards.
        return if (swapWh) intArrayOf(height, width) else intArrayOf(width, height)
    }

    /** 完整解码 + centerCrop / 旋转 */
    fun decodeBitmap(
        inputStream: InputStream? = null,
        bytes: ByteArray? = null,
        desiredSize: IntArray,
        request: LoadRequest,
        options: BitmapFactory.Options,
        requestedMimeType: String? = null,
        exifOptions: ExifOptions? = null
    ): Bitmap? {
        if (inputStream == null && bytes == null) {
            throw IllegalArgumentException("inputStream and bytes can not empty at the same time")
        }
        // An explicit request config wins. Otherwise the config comes from the MIME found by
        // decodeBounds, falling back to the config the options already held.
        val config = request.bitmapConfig
            ?: chooseConfig(options.outMimeType, requestedMimeType, options.inPreferredConfig)
        options.inPreferredConfig = config
        options.inJustDecodeBounds = false

        // A failed decode returns null instead of throwing.
        val source = when {
            inputStream != null -> BitmapFactory.decodeStream(inputStream, null, options)
            bytes != null -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            else -> null
        } ?: return null

        val matrix = Matrix()
        val width = source.width
        val height = source.height
        val dw = desiredSize[0]
        val dh = desiredSize[1]
        var wX = 0f
        var hY = 0f
        // Power-of-two sampling usually leaves the bitmap larger than desired. For example,
        // 4000x3000 sampled by 8 gives 500x375 against a desired 400x300, so sx = sy = 0.8.
        if (width != dw || height != dh) {
            val sx = dw / width.toFloat()
            val sy = dh / height.toFloat()
            // This branch crops to fill. The larger factor is used, and wX/hY are the source
            // pixels trimmed so the scaled crop matches the desired aspect. For 500x375 into
            // 300x300: scale 0.8, wX=500-375=125, hY=0, so the crop is 375x375 from x=62, scaled
            // to 300x300.
            if (request.centerInside) {
                val scale = max(sx, sy)
                wX = width - dw.toFloat() / scale
                hY = height - dh.toFloat() / scale
                // Capping at 1 means the image is never enlarged, so a small source keeps its
                // size.
                matrix.setScale(min(1f, scale), min(1f, scale))
            } else {
                // Each axis is scaled independently, so differing aspect ratios stretch the image;
                // it is still never enlarged.
                matrix.setScale(min(1f, sx), min(1f, sy))
            }
        }
        // Flip and rotation are appended after the scale, so they act on the scaled image.
        exifOptions?.let { origin ->
            if (origin.isFlipHorizontal) matrix.postScale(-1f, 1f)
            if (origin.rotation != 0) matrix.postRotate(origin.rotation.toFloat())
        }

        val newWidth = Math.round(width - wX)
        val newHeight = Math.round(height - hY)
        val targetBitmap = Bitmap.createBitmap(
            source,
            (wX / 2f).toInt(),
            (hY / 2f).toInt(),
            newWidth,
            newHeight,
            matrix,
            true
        )
        // createBitmap can return the source itself when nothing changes, so the source is
        // recycled only when it is a different object.
        if (source != targetBitmap) source.recycle()
        return targetBitmap
    }

    /** centerCrop */
    fun centerCrop(src: Bitmap, destWidth: Int, destHeight: Int, filter: Boolean): Bitmap {
        val width = src.width
        val height = src.height
        val matrix = Matrix()
        var wX = 0f
        var hY = 0f
        if (width != destWidth || height != destHeight) {
            val scale = max(destWidth / width.toFloat(), destHeight / height.toFloat())
            wX = width - destWidth.toFloat() / scale
            hY = height - destHeight.toFloat() / scale
            matrix.setScale(min(1f, scale), min(1f, scale))
        }
        val x = (wX / 2f).toInt()
        val y = (hY / 2f).toInt()
        return Bitmap.createBitmap(src, x, y, Math.round(width - wX), Math.round(height - hY), matrix, filter)
    }

    /** 按请求尺寸缩放 */
    fun scaleBitmap(tempBitmap: Bitmap, reqWidth: Int, reqHeight: Int, request: LoadRequest): Bitmap {
        val width = if (request.centerInside && reqWidth > 0) reqWidth else calculateScaledDimension(reqWidth, reqHeight, tempBitmap.width, tempBitmap.height)
        val height = if (request.centerInside && reqHeight > 0) reqHeight else calculateScaledDimension(reqHeight, reqWidth, tempBitmap.height, tempBitmap.width)

        // centerInside crops to the box, while other requests only shrink a bitmap larger than the
        // target on either side. When neither applies, the same instance is returned, so callers
        // compare identity before recycling.
        var bmp: Bitmap? = null
        if (request.centerInside) {
            bmp = centerCrop(tempBitmap, width, height, true)
        } else if (tempBitmap.width > width || tempBitmap.height > height) {
            bmp = Bitmap.createScaledBitmap(tempBitmap, width, height, true)
        }
        return bmp ?: tempBitmap
    }

    /**
     * Returns the largest power of two not above the smaller side ratio, with a minimum of 1. For
     * example, 1000x800 to 300x300 gives ratios 3.33 and 2.67, so the result is 2.
     */
    fun calculateInSampleSize(width: Int, height: Int, dstWidth: Int, dstHeight: Int): Int {
        val ratio = min(width / dstWidth.toDouble(), height / dstHeight.toDouble())
        var inSampleSize = 1.0f
        while (inSampleSize * 2.0f <= ratio) {
            inSampleSize *= 2.0f
        }
        return inSampleSize.toInt()
    }

    /** 将控制字符和非 ASCII 字符转义为 \\uxxxx 形式 */
    fun escapeUnicode(value: String): String {
        val sb = StringBuilder()
        for (ch in value) {
            if ((ch.code <= 0x1f && ch != '\t') || ch.code >= 127) {
                sb.append(String.format("\\u%04x", ch.code))
            } else {
                sb.append(ch)
            }
        }
        return sb.toString()
    }

    fun openExif(path: String): ExifInterface? {
        // Any Throwable, including a missing file, yields null.
        return try {
            ExifInterface(path)
        } catch (e: Throwable) {
            null
        }
    }

    fun openExifStream(inputStream: InputStream): ExifInterface? {
        // The stream constructor needs API 24; on older versions the stream is not read and null
        // is returned.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                ExifInterface(inputStream)
            } catch (e: Throwable) {
                null
            }
        } else null
    }

    /** 读取 EXIF 方向与水平翻转 */
    fun readOrientation(exif: ExifInterface): ExifOptions {
        // Maps the EXIF orientation to degrees plus a horizontal flip, which decodeBitmap applies
        // flip first. Unknown values mean no transform.
        val orientation = exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL)
        return when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> ExifOptions(0, true)
            ExifInterface.ORIENTATION_ROTATE_180 -> ExifOptions(180, false)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> ExifOptions(180, true)
            ExifInterface.ORIENTATION_TRANSPOSE -> ExifOptions(270, true)
            ExifInterface.ORIENTATION_ROTATE_90 -> ExifOptions(90, false)
            ExifInterface.ORIENTATION_TRANSVERSE -> ExifOptions(90, true)
            ExifInterface.ORIENTATION_ROTATE_270 -> ExifOptions(270, false)
            ExifInterface.ORIENTATION_NORMAL -> ExifOptions(0, false)
            else -> ExifOptions(0, false)
        }
    }

    fun getFileExtension(filePath: String?): String? {
        // Returns null for null, empty, trailing-dot or dot-less input. Locale.US keeps the
        // lowercasing independent of the device locale.
        if (filePath.isNullOrEmpty() || filePath.endsWith(".")) return null
        // Everything after the last dot is the extension, so "a.tar.gz" gives "gz".
        val index = filePath.lastIndexOf(".")
        return if (index == -1) null else filePath.substring(index + 1).lowercase(Locale.US)
    }

    fun getMimeTypeFromPath(path: String?): String {
        val extension = getFileExtension(path) ?: return "file/*"
        var mimeType: String? = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        if (mimeType == null) {
            mimeType = if (extension.lowercase() == "webp") "image/webp" else null
        }
        return if (mimeType.isNullOrEmpty()) "file/*" else mimeType
    }

    fun getFileMimeType(file: File): String {
        val path = if (file.exists() && !file.isDirectory) file.name else null
        return getMimeTypeFromPath(path)
    }

    @Throws(IOException::class)
    fun detectMimeStream(inputStream: InputStream?): String? {
        if (inputStream == null) return null
        // Reading advances the stream by up to 30 bytes, so the caller must reopen or reset it
        // before decoding.
        val header = ByteArray(30)
        inputStream.read(header)
        return detectImageType(header)
    }

    fun detectImageType(bytes: ByteArray?): String? {
        return when {
            isGifData(bytes) -> "image/gif"
            isWebpData(bytes) -> "image/webp"
            else -> null
        }
    }

    fun parseRangeStart(rangStr: String?): Long {
        // Parses the start of an HTTP Range value. "bytes=500-999" gives 500, while "bytes=-500"
        // gives an empty first part that fails toLong, so the result is 0.
        if (rangStr.isNullOrEmpty() || !rangStr.startsWith("bytes=")) return 0L
        val rangData = rangStr.substring("bytes=".length).split("-".toRegex()).dropLastWhile { it.isEmpty() }
        if (rangData.isNotEmpty()) {
            return try {
                rangData[0].toLong()
            } catch (e: Exception) {
                0L
            }
        }
        return 0L
    }

    fun md5(s: String): String {
        try {
            // Yields 32 lowercase hex characters. Java requires every platform to support MD5 and
            // UTF-8, so these catches are treated as impossible.
            val instance = MessageDigest.getInstance("MD5")
            val digest = instance.digest(s.toByteArray(charset("UTF-8")))
            return ByteString.of(*digest).hex()
        } catch (e: NoSuchAlgorithmException) {
            throw AssertionError(e)
        } catch (e: UnsupportedEncodingException) {
            throw AssertionError(e)
        }
    }

    /** 解码帧序列的首帧并按请求尺寸缩放 */
    fun decodeFirstFrame(bytes: ByteArray, reqWidth: Int, reqHeight: Int, boxRequest: LoadRequest): Bitmap {
        val sequence = FrameSequence.decodeByteArray(bytes)
        val bitmap = getFirstFrame(sequence)
        val scaled = scaleBitmap(bitmap, reqWidth, reqHeight, boxRequest)
        // The full-size frame is recycled only when scaling produced a new bitmap.
        if (bitmap != scaled) bitmap.recycle()
        return scaled
    }

    /** 解码帧序列的首帧并按请求尺寸缩放 */
    fun decodeFirstFrame(inputStream: InputStream, reqWidth: Int, reqHeight: Int, boxRequest: LoadRequest): Bitmap {
        val sequence = FrameSequence.decodeStream(inputStream)
        val bitmap = getFirstFrame(sequence)
        val scaled = scaleBitmap(bitmap, reqWidth, reqHeight, boxRequest)
        if (bitmap != scaled) bitmap.recycle()
        return scaled
    }

    fun getFirstFrame(sequence: FrameSequence): Bitmap {
        // The buffer has the full frame size in ARGB_8888, whatever size was requested; the
        // decoder draws into it.
        val buffer = Bitmap.createBitmap(sequence.width, sequence.height, Bitmap.Config.ARGB_8888)
        FirstFrameDecoder.instance.decodeFirstFrame(sequence, buffer)
        return buffer
    }

    /** 取视图尺寸，非 WRAP_CONTENT 时优先使用实际宽高，否则回退到 LayoutParams */
    fun getViewSize(view: View): IntArray {
        // Before layout, view.width is 0, so the LayoutParams value is used. For MATCH_PARENT or
        // WRAP_CONTENT that is the negative constant itself.
        val size = intArrayOf(0, 0)
        val layoutParams = view.layoutParams
        if (layoutParams != null) {
            if (layoutParams.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
                size[0] = view.width
            }
            if (layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                size[1] = view.height
            }
        }
        if (size[0] <= 0 && layoutParams != null) {
            size[0] = layoutParams.width
        }
        if (size[1] <= 0 && layoutParams != null) {
            size[1] = layoutParams.height
        }
        return size
    }

    fun closeQuietly(closeable: Closeable?) {
        if (closeable != null) {
            try {
                // Every Throwable from close is swallowed.
                closeable.close()
            } catch (e: Throwable) {
            }
        }
    }

    /** 按原图宽高比由另一边推算目标边长 */
    fun calculateScaledDimension(size: Int, otherSize: Int, srcSize: Int, srcOtherSize: Int): Int {
        // With no request on either side, the source side is returned unchanged.
        if (size == 0 && otherSize == 0) {
            return srcSize
        }
        if (size == 0) {
            return (srcSize * (otherSize.toDouble() / srcOtherSize)).toInt()
        }
        if (otherSize == 0) {
            return size
        }
        val ratio = srcOtherSize.toDouble() / srcSize
        val other = otherSize.toDouble()
        // With both sides set, the result fits inside the box. For example, size 400 and otherSize
        // 200 on a 4000x3000 source give ratio 0.75; 400*0.75=300 exceeds 200, so the result is
        // 200/0.75=266.
        return if (size * ratio > other) (other / ratio).toInt() else size
    }
}
