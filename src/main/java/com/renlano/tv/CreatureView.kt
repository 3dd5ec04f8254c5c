/*
 * Builds a warped, tinted mesh for one creature and draws it with the creature's texture. Each
 * draw call reads the creature's size, facing, angle, time and mood values. It fills a grid of
 * world-space corner points through Wobble.offset, then writes one textured quad per grid cell
 * into a vertex array. All buffers are allocated once and reused every frame. dispose frees the
 * texture.
 */
package com.renlano.tv

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import reef.core.Creature
import reef.core.CreatureType
import reef.core.Wobble
import kotlin.math.cos
import kotlin.math.sin

/** Render-side wrapper around one core Creature: a Linear-filtered texture plus a small mesh. */
class CreatureView(pixmap: Pixmap, val creature: Creature) {

    /**
     * Linear filtering smooths the image where the mesh stretches it.
     */
    val texture: Texture = Texture(pixmap).also {
        it.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
    }

    private val cols = 8
    private val rows = 6
    // pos(2) + color + uv(2), 4 verts per quad.
    private val verts = FloatArray(cols * rows * 4 * 5)
    /**
     * Receives Wobble.offset's x and y displacement for one grid point, as fractions of width and
     * height.
     */
    private val off = FloatArray(2)
    /**
     * Grid points number one more than cells in each direction: 9 by 7 = 63 for the 8 by 6 cells.
     */
    private val gx = FloatArray((cols + 1) * (rows + 1))
    private val gy = FloatArray((cols + 1) * (rows + 1))

    fun draw(batch: SpriteBatch) {
        val c = creature
        val w = c.width
        val h = c.height
        val f = c.facingSmooth
        val rot = c.angle * c.facing
        val cos = cos(rot)
        val sin = sin(rot)
        val t = c.time + c.phase

        // Happiness adds a quick pulsing swell.
        val happyPulse = c.happy * 0.14f * (0.5f + 0.5f * kotlin.math.sin(c.time * 18f))
        val happyGrow = 1f + happyPulse
        // Scare swells the Puffer and the Urchin; the Shell squashes flat and slightly wider.
        val puffGrow = if (c.type == CreatureType.PUFFER) 1f + 0.38f * c.scare else 1f
        val urchinRound = if (c.type == CreatureType.URCHIN) 1f + 0.12f * c.scare else 1f
        val rollFlat = if (c.type == CreatureType.SHELL) (1f - 0.45f * c.scare) else 1f
        val rollTall = if (c.type == CreatureType.SHELL) (1f + 0.08f * c.scare) else 1f
        // Example: a Puffer with scare 1 and happy 0 gets 1.38 on both axes; a Shell with scare 1
        // gets 1.08 wide and 0.55 tall.
        val swellX = happyGrow * puffGrow * urchinRound * rollTall
        val swellY = rollFlat * (happyGrow * puffGrow * urchinRound)

        for (j in 0..rows) {
            val v = j / rows.toFloat()
            for (i in 0..cols) {
                val u = i / cols.toFloat()
                Wobble.offset(c.type, u, v, t, c.effort, off)
                // f multiplies only x, before the swell and the rotation are applied.
                val lxE = ((u - 0.5f) * w + off[0] * w) * f
                val lyE = (v - 0.5f) * h + off[1] * h
                val lx = lxE * swellX
                val ly = lyE * swellY
                // Rotates the local point by rot, then moves it to the creature's position.
                gx[j * (cols + 1) + i] = c.x + lx * cos - ly * sin
                gy[j * (cols + 1) + i] = c.y + lx * sin + ly * cos
            }
        }

        // Low satiety darkens the tint instead of fading the alpha:
        // satiety 1 or less darkens fully, 2 by half, higher not at all.
        val dim = if (c.satiety <= 1) 1f else if (c.satiety == 2) 0.5f else 0f
        // Example: satiety 1 gives a tint of (0.70, 0.78, 0.92).
        val tint = if (dim > 0f) Color(
            1f - 0.30f * dim,
            1f - 0.22f * dim,
            1f - 0.08f * dim,
            1f,
        ).toFloatBits() else Color.WHITE_FLOAT_BITS
        var k = 0
        for (j in 0 until rows) {
            for (i in 0 until cols) {
                val u0 = i / cols.toFloat()
                val u1 = (i + 1) / cols.toFloat()
                // v is flipped, so grid row 0 samples the texture at v = 1.
                val v0 = 1f - j / rows.toFloat()
                val v1 = 1f - (j + 1) / rows.toFloat()
                val tl = j * (cols + 1) + i
                val tr = tl + 1
                val bl = tl + (cols + 1)
                val br = bl + 1

                // Each vertex is five floats: x, y, packed tint, u and v.
                verts[k++] = gx[tl]; verts[k++] = gy[tl]; verts[k++] = tint; verts[k++] = u0; verts[k++] = v0
                verts[k++] = gx[bl]; verts[k++] = gy[bl]; verts[k++] = tint; verts[k++] = u0; verts[k++] = v1
                verts[k++] = gx[br]; verts[k++] = gy[br]; verts[k++] = tint; verts[k++] = u1; verts[k++] = v1
                verts[k++] = gx[tr]; verts[k++] = gy[tr]; verts[k++] = tint; verts[k++] = u1; verts[k++] = v0
            }
        }
        // k ends at 8 × 6 × 20 = 960, which is the whole buffer.
        batch.draw(texture, verts, 0, k)
    }

    fun dispose() {
        texture.dispose()
    }
}
