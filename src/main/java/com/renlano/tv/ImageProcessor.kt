package com.renlano.tv

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import reef.core.Submissions

/** Decodes an uploaded drawing, crops it to the ink and scales it to a safe size.
 *  Throws [Rejected] with a kid-friendly reason on invalid, undecodable, nearly empty or oversized input. */
object ImageProcessor {
    private const val MAX_SIDE = 1200          // anything bigger is rejected
    private const val FISH_SIDE = 256          // final sprite size

    class Result(val png: ByteArray, val width: Int, val height: Int)
    class Rejected(val reason: String) : Exception(reason)

    fun process(raw: ByteArray): Result {
        /**
         * A bounds-only decode reads just the header without allocating pixels, so oversized
         * uploads are rejected before any full decode. A failed header read leaves
         * outWidth/outHeight non-positive.
         */
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw Rejected("圖片格式不正確")
        if (bounds.outWidth > MAX_SIDE || bounds.outHeight > MAX_SIDE) throw Rejected("圖片太大")

        val opts = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
        val src = BitmapFactory.decodeByteArray(raw, 0, raw.size, opts) ?: throw Rejected("圖片無法解碼")

        // 1) find the ink bounding box (alpha > a small threshold)
        val w = src.width; val h = src.height
        /**
         * MAX_SIDE caps this array at 1200 × 1200 = 1,440,000 ints.
         */
        val px = IntArray(w * h)
        src.getPixels(px, 0, w, 0, 0, w, h)
        var minX = w; var minY = h; var maxX = -1; var maxY = -1; var ink = 0
        for (y in 0 until h) {
            for (x in 0 until w) {
                // ARGB_8888 keeps alpha in the top byte. ushr avoids sign extension, so a is in
                // 0..255.
                val a = px[y * w + x] ushr 24
                if (a > 24) {
                    ink++
                    if (x < minX) minX = x; if (x > maxX) maxX = x
                    if (y < minY) minY = y; if (y > maxY) maxY = y
                }
            }
        }
        /**
         * At least 120 ink pixels also guarantees that minX..maxX and minY..maxY were set, so the
         * crop below has a positive size.
         */
        if (ink < Submissions.MIN_INK_PIXELS) { src.recycle(); throw Rejected("畫得太少了，再多畫一點吧") }

        // 2) crop to ink bounds with a little margin
        val margin = 6
        /**
         * Example: ink spanning x 10..50 in a 100-wide image gives l = 4 and r = 56, a crop 53
         * wide. Clamping keeps the margin inside the image.
         */
        val l = (minX - margin).coerceAtLeast(0); val t = (minY - margin).coerceAtLeast(0)
        val r = (maxX + margin).coerceAtMost(w - 1); val b = (maxY + margin).coerceAtMost(h - 1)
        val cropped = Bitmap.createBitmap(src, l, t, r - l + 1, b - t + 1)

        // 3) scale down so the longer side fits the target, keeping the aspect ratio
        val maxSide = maxOf(cropped.width, cropped.height)
        /**
         * Example: a 512×300 crop gives scale 0.5 and an output of 256×150. Smaller crops are
         * never enlarged.
         */
        val scale = if (maxSide > FISH_SIDE) FISH_SIDE.toFloat() / maxSide else 1f
        val out = if (scale < 1f) {
            val nw = (cropped.width * scale).toInt().coerceAtLeast(1)
            val nh = (cropped.height * scale).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(cropped, nw, nh, true)
        } else cropped

        val png = ByteArrayOutputStream().also { out.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        /**
         * The result is built from out before any bitmap is recycled.
         */
        val result = Result(png, out.width, out.height)
        if (out !== cropped) out.recycle()
        /**
         * createBitmap can return src itself when the crop spans the whole image, so identity is
         * checked before recycling.
         */
        if (cropped !== src) cropped.recycle()
        src.recycle()
        return result
    }
}
