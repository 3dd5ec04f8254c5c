package com.renlano.tv

import com.badlogic.gdx.graphics.Pixmap

/**
 * The hand that hovers over the reef, drawn with CreatureArt's ellipse and line helpers
 * (a dark line layer under the body layers). Two poses: open paw and fist.
 */
object HandArt {
    private val line = CreatureArt.rgba(128, 86, 112)          // dark plum outline
    private val fur = CreatureArt.rgba(255, 247, 234)          // warm cream body
    private val furShade = CreatureArt.rgba(246, 226, 214)     // lower body shade
    private val pad = CreatureArt.rgba(255, 150, 172)          // palm of the hand
    private val padHi = CreatureArt.rgba(255, 196, 208)
    private val ribbon = CreatureArt.rgba(255, 96, 128)

    // shorthands in 256-art space, doubled to the 512 draw space inside
    private fun E(p: Pixmap, cx: Float, cy: Float, rx: Float, ry: Float, col: Int) =
        CreatureArt.fillEllipse(p, cx * 2f, cy * 2f, rx * 2f, ry * 2f, col)

    /**
     * Every coordinate and radius is doubled, so the art is authored in 256 space but painted onto
     * the 512 canvas.
     */
    private fun L(p: Pixmap, x0: Float, y0: Float, x1: Float, y1: Float, r: Float, col: Int) =
        CreatureArt.thickLine(p, x0 * 2f, y0 * 2f, x1 * 2f, y1 * 2f, r * 2f, col)

    /** line-outlined body layer: outer line ellipse then inner fill, `outline` px around in 256 space. */
    private fun blob(p: Pixmap, cx: Float, cy: Float, rx: Float, ry: Float, col: Int, outline: Float = 6f) {
        // The outline is a larger ellipse drawn first, then covered by the fill. Reversing the
        // order would hide the fill.
        E(p, cx, cy, rx + outline, ry + outline, line)
        E(p, cx, cy, rx, ry, col)
    }

    /** downscale the painting to half size with bilinear filtering and dispose the original. */
    private fun shrink(big: Pixmap): Pixmap {
        // Painting at 512 and halving to 256 with bilinear filtering softens the ellipse edges.
        val small = Pixmap(big.width / 2, big.height / 2, Pixmap.Format.RGBA8888)
        small.setFilter(Pixmap.Filter.BiLinear)
        small.drawPixmap(big, 0, 0, big.width, big.height, 0, 0, small.width, small.height)
        // The 512 canvas is freed here. The caller owns the returned 256 pixmap and must dispose
        // it.
        big.dispose()
        return small
    }

    /** a bow ribbon: two outlined loops and a centre knot with a highlight. */
    private fun bow(p: Pixmap, cx: Float, cy: Float) {
        // left/right loops, then the centre knot.
        for (dx in intArrayOf(-1, 1)) {
            // Both dark loops go down before either ribbon fill, so the fills cover the inner
            // overlap and only the outer rim stays dark.
            E(p, cx + dx * 20f, cy, 19f, 14f, line)
        }
        for (dx in intArrayOf(-1, 1)) {
            E(p, cx + dx * 20f, cy, 14f, 9f, ribbon)
        }
        E(p, cx, cy, 12f, 12f, line)
        E(p, cx, cy, 8f, 8f, ribbon)
        E(p, cx - 3f, cy - 3f, 3f, 3f, CreatureArt.rgba(255, 200, 210))
    }

    /** the shared paw silhouette: four toes, a plump palm blob, and pink pads; `squish` pulls the toes in. */
    private fun pawBody(p: Pixmap, squish: Float) {
        // squish runs from 0 (open) to 1 (fist). At 1 the toe x values are 74, 105, 151, 182, and
        // the radii drop by 2.
        val toeX = floatArrayOf(66f + 8f * squish, 101f + 4f * squish, 155f - 4f * squish, 190f - 8f * squish)
        val toeY = floatArrayOf(128f, 98f, 98f, 128f)
        val toeR = floatArrayOf(28f - squish * 2f, 30f - squish * 2f, 30f - squish * 2f, 28f - squish * 2f)

        // All toe and body outlines are drawn before any fill. They merge into one dark
        // silhouette, and later fills hide the seams between them.
        for (i in toeX.indices) {
            // The outline extends 6 px beyond the fill horizontally and 7 px vertically, in 256
            // space.
            E(p, toeX[i], toeY[i], toeR[i] + 6f, toeR[i] + 7f, line)
        }
        E(p, 128f, 176f, 70f, 58f, line)   // broad body outline

        for (i in toeX.indices) {
            E(p, toeX[i], toeY[i], toeR[i], toeR[i] + 1f, fur)
        }
        E(p, 128f, 176f, 64f, 52f, fur)
        E(p, 128f, 208f, 50f, 16f, furShade)
        E(p, 96f, 150f, 18f, 9f, CreatureArt.rgba(255, 255, 255, 255))

        for (i in toeX.indices) {
            E(p, toeX[i], toeY[i] + 6f, toeR[i] * 0.5f, toeR[i] * 0.42f, pad)
            E(p, toeX[i] - 3f, toeY[i] + 2f, toeR[i] * 0.17f, toeR[i] * 0.12f, padHi)
        }
        E(p, 128f, 186f, 42f, 28f, pad)
        E(p, 128f, 172f, 26f, 18f, pad)
        E(p, 114f, 176f, 13f, 7f, padHi)
    }

    /** open hand: relaxed paw with a sparkle. Painted at 512px, shrunk to 256. */
    fun openHand(): Pixmap {
        // Painted at 512, then shrunk to 256 at return.
        val art = Pixmap(512, 512, Pixmap.Format.RGBA8888)
        pawBody(art, 0f)
        // sparkle near the claws
        val gold = CreatureArt.rgba(255, 214, 90)
        L(art, 214f, 70f, 214f, 92f, 3f, gold)
        L(art, 203f, 81f, 225f, 81f, 3f, gold)
        return shrink(art)
    }

    /** fist: squished paw with line strokes, pink cheeks and small red crosses. Painted at 512px, shrunk to 256. */
    fun fist(): Pixmap {
        val art = Pixmap(512, 512, Pixmap.Format.RGBA8888)
        pawBody(art, 1f)
        L(art, 76f, 160f, 106f, 172f, 3.6f, line)
        L(art, 180f, 160f, 150f, 172f, 3.6f, line)
        E(art, 84f, 192f, 10f, 6f, CreatureArt.rgba(255, 120, 140, 200))
        E(art, 172f, 192f, 10f, 6f, CreatureArt.rgba(255, 120, 140, 200))
        val mark = CreatureArt.rgba(255, 90, 70)
        // Each pair of crossing strokes makes one small cross: one at upper right, one at upper
        // left.
        L(art, 196f, 40f, 214f, 24f, 3.5f, mark)
        L(art, 196f, 24f, 214f, 40f, 3.5f, mark)
        L(art, 42f, 40f, 58f, 28f, 3.5f, mark)
        L(art, 42f, 28f, 58f, 40f, 3.5f, mark)
        return shrink(art)
    }
}
