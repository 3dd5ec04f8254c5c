/*
 * Encodes text with ZXing at error correction level H with no margin, then paints it onto a new
 * RGBA Pixmap: a rounded card and white panel, dot-shaped data modules, finder patterns redrawn as
 * nested rounded squares, and a center badge holding a scaled fish sprite. The badge hides central
 * modules, which level H has to recover. The caller owns the returned Pixmap and must dispose it.
 */
package com.renlano.tv

import com.badlogic.gdx.graphics.Pixmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import reef.core.CreatureType
import reef.core.Rng

/** Generates a stylized QR code Pixmap (rounded dots, rounded finder eyes, fish-logo center). */
object QrArt {
    /**
     * Packs the channels into the RGBA8888 int that Pixmap.setColor(Int) takes, with alpha opaque
     * by default.
     */
    private fun rgba(r: Int, g: Int, b: Int, a: Int = 255) = (r shl 24) or (g shl 16) or (b shl 8) or a

    /**
     * Draws a cross of two rectangles plus four radius-r corner circles; the -1 keeps the far
     * circles inside the box, so w and h must be at least 2r.
     */
    private fun roundRect(p: Pixmap, x: Int, y: Int, w: Int, h: Int, r: Int, c: Int) {
        p.setColor(c)
        p.fillRectangle(x + r, y, w - 2 * r, h)
        p.fillRectangle(x, y + r, w, h - 2 * r)
        p.fillCircle(x + r, y + r, r); p.fillCircle(x + w - r - 1, y + r, r)
        p.fillCircle(x + r, y + h - r - 1, r); p.fillCircle(x + w - r - 1, y + h - r - 1, r)
    }

    fun make(text: String, module: Int = 8): Pixmap {
        val hints = mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H, EncodeHintType.MARGIN to 0)
        // A zero width and height let the encoder pick its minimal size, so with margin 0 each
        // matrix cell is exactly one module.
        val bm = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
        val n = bm.width
        val quiet = 3
        // Adds a three-module quiet zone on each side: 21 modules at module 8 give 216 px, a 252
        // px card and a 228 px white panel.
        val qrSize = (n + 2 * quiet) * module
        val padding = 18
        val card = qrSize + padding * 2
        val corner = qrSize + 12

        val pix = Pixmap(card, card, Pixmap.Format.RGBA8888)
        pix.setColor(0f, 0f, 0f, 0f); pix.fill()
        // card background
        roundRect(pix, 0, 0, card, card, 30, rgba(176, 222, 240))
        roundRect(pix, 12, 12, corner, corner, 22, rgba(255, 255, 255))

        val origin = padding + quiet * module
        // every position currently gets the same deep blue
        fun gradient(t: Float): Int = rgba(24, 62, 150)
        // data modules as rounded dots
        for (my in 0 until n) for (mx in 0 until n) {
            if (!bm[mx, my]) continue
            // Finder modules are skipped here because the loop below redraws them as rings.
            if (finder(n, mx, my)) continue
            val t = (mx + my) / ((n - 1).toFloat() * 2f)
            pix.setColor(gradient(t))
            pix.fillCircle(origin + mx * module + module / 2, origin + my * module + module / 2, (module * 0.5f).toInt())
        }
        // brand the three finder eyes with a rounded "ring" look
        for ((finderX, finderY, t) in listOf(Triple(0, 0, 0f), Triple(n - 7, 0, 0.5f), Triple(0, n - 7, 0.9f))) {
            // Each 7-module finder becomes a colored square, then a white 5-module square inset by
            // one module, then a colored 3-module core inset by two.
            val fx = origin + finderX * module; val fy = origin + finderY * module
            val od = module * 7
            roundRect(pix, fx, fy, od, od, module * 2, gradient(t))
            val id = module * 5
            roundRect(pix, fx + module, fy + module, id, id, module, rgba(255, 255, 255))
            val d = module * 3
            roundRect(pix, fx + module * 2, fy + module * 2, d, d, module, gradient(t))
        }
        // center logo: white badge + the brand's fish detail
        val dataSize = n * module
        // The badge diameter is 20% of the data area: with 168 px of data, cs is 33 and the three
        // circles have radii 21, 18 and 15.
        val cs = (dataSize * 0.2f).toInt(); val ccx = origin + dataSize / 2; val ccy = origin + dataSize / 2
        pix.setColor(1f, 1f, 1f, 1f)
        pix.fillCircle(ccx, ccy, cs / 2 + 5)
        pix.setColor(gradient(0.5f)); pix.fillCircle(ccx, ccy, cs / 2 + 2)
        pix.setColor(1f, 1f, 1f, 1f); pix.fillCircle(ccx, ccy, cs / 2 - 1)
        // draw the tiny brand fish in the center (re-render fish detail)
        val fish = CreatureArt.make(CreatureType.FISH, Rng(11))
        // Scales the fish so its longer side is 82% of cs, keeping its aspect ratio.
        val fs = cs * 0.82f / maxOf(fish.width, fish.height)
        val fw = (fish.width * fs).toInt(); val fh = (fish.height * fs).toInt()
        pix.setFilter(Pixmap.Filter.BiLinear)
        pix.drawPixmap(fish, 0, 0, fish.width, fish.height, ccx - fw / 2, ccy - fh / 2, fw, fh)
        fish.dispose()
        return pix
    }

    private fun finder(n: Int, mx: Int, my: Int): Boolean {
        // Marks the top-left, top-right and bottom-left 7 by 7 corners, where the QR finder
        // patterns sit.
        if (mx < 7 && my < 7) return true
        if (mx >= n - 7 && my < 7) return true
        if (mx < 7 && my >= n - 7) return true
        return false
    }
}
