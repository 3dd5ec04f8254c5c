/*
 * Turns a string into a libGDX texture of bold white text with a dark stroke, rendered on an
 * Android canvas and copied pixel by pixel into a Pixmap. get memoizes each size and text pair, so
 * render runs once per pair and callers share the returned texture. disposeAll frees every cached
 * texture and empties the cache.
 */
package com.renlano.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture

/**
 * Glyph-outline art: Android's text rasterizer renders outlined text to
 * RGBA textures. Textures cache for the process lifetime.
 */
object TextArt {
    private val cache = HashMap<String, Texture>()

    /**
     * The key joins size and text, so 48px "Hi" gives "48.0|Hi".
     */
    fun get(text: String, sizePx: Float): Texture =
        cache.getOrPut(sizePx.toString() + "|" + text) { render(text, sizePx) }

    private fun render(text: String, sizePx: Float): Texture {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = sizePx
            typeface = Typeface.DEFAULT_BOLD
            color = Color.WHITE
        }
        val out = Paint(paint).apply {
            style = Paint.Style.STROKE
            // The stroke is a fifth of the size, e.g. 9.6px at 48px.
            strokeWidth = sizePx * 0.2f
            color = 0xCC1B2A4A.toInt()
            strokeJoin = Paint.Join.ROUND
        }
        // At 48px: pad = 7 + 2 = 9, height = 64 + 18 = 82, baseline at 57.
        val pad = (sizePx * 0.15f).toInt() + 2
        val w = paint.measureText(text).toInt() + pad * 2
        val h = (sizePx * 1.35f).toInt() + pad * 2
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val baseline = pad + sizePx
        // The outline is drawn first so the white fill covers the stroke's inner half.
        canvas.drawText(text, pad.toFloat(), baseline, out)
        canvas.drawText(text, pad.toFloat(), baseline, paint)
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        bmp.recycle()
        val pm = Pixmap(w, h, Pixmap.Format.RGBA8888)
        // Android ARGB -> libGDX RGBA
        for (y in 0 until h) for (x in 0 until w) {
            val c = px[y * w + x]
            val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF
            // ushr keeps alpha unsigned; e.g. 0x80FF0000 becomes 0xFF000080.
            val b = c and 0xFF; val a = c ushr 24
            pm.drawPixel(x, y, (r shl 24) or (g shl 16) or (b shl 8) or a)
        }
        val tex = Texture(pm)
        tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        // The Texture constructor has already uploaded the pixels, so the Pixmap can be freed.
        pm.dispose()
        return tex
    }

    /**
     * Later get calls re-render, since the cache is empty.
     */
    fun disposeAll() { cache.values.forEach { it.dispose() }; cache.clear() }
}
