/*
 * Draws each prop with a libGDX ShapeRenderer from filled ellipses, circles, triangles, rectangles
 * and thick lines, sized as fractions of p.size around (p.x, p.y), which serves as the ground
 * line. Shapes are drawn back to front, so later ones overlap earlier ones. The renderer must
 * already be begun in filled mode, and the translucent layers show only when blending is enabled.
 */
package com.renlano.tv

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import reef.core.Prop
import reef.core.PropKind
import kotlin.math.cos
import kotlin.math.sin

/** Vector scene props drawn from filled shapes with shaded highlights. */
object SceneProps {
    /**
     * Shifting the RGB left 8 bits and OR-ing in 0xFF makes an opaque RGBA8888 Color. A positive
     * shade lerps toward white by that fraction; otherwise it lerps toward black by -shade, so
     * -0.3 darkens by 30%.
     */
    internal fun c(rgb: Int, shade: Float = 0f): Color {
        val base = Color((rgb shl 8) or 0xFF)
        return if (shade > 0f) base.lerp(Color.WHITE, shade) else base.lerp(Color.BLACK, -shade)
    }

    fun draw(s: ShapeRenderer, p: Prop, time: Float, night: Float) {
        when (p.kind) {
            PropKind.ARCH -> arch(s, p)
            PropKind.SHIP -> ship(s, p)
            PropKind.CORAL_TOWER -> coralTower(s, p, time, night)
            PropKind.CHEST -> chest(s, p)
        }
    }

    // -- ancient stone arch ---------------------------------------------------
    private fun arch(s: ShapeRenderer, p: Prop) {
        // The darker, slightly larger back pillars sit behind the front pair, leaving a dark rim
        // 0.02 sz wide on each side and 0.06 sz on top.
        val sz = p.size
        // seafloor shadow
        s.setColor(0f, 0f, 0f, 0.15f); s.ellipse(p.x - sz * 0.7f, p.y - sz * 0.05f, sz * 1.4f, sz * 0.12f)
        // back pillars
        s.setColor(c(p.color, -0.15f))
        s.ellipse(p.x - sz * 0.58f, p.y, sz * 0.34f, sz * 0.8f)
        s.ellipse(p.x + sz * 0.24f, p.y, sz * 0.34f, sz * 0.8f)
        // arch crown
        s.setColor(c(p.color))
        s.ellipse(p.x - sz * 0.62f, p.y + sz * 0.36f, sz * 1.24f, sz * 0.46f)
        // front pillars
        s.ellipse(p.x - sz * 0.56f, p.y, sz * 0.30f, sz * 0.74f)
        s.ellipse(p.x + sz * 0.26f, p.y, sz * 0.30f, sz * 0.74f)
        // highlight
        s.setColor(c(p.color, 0.25f))
        s.ellipse(p.x - sz * 0.40f, p.y + sz * 0.62f, sz * 0.30f, sz * 0.10f)
    }

    // -- half-buried treasure ship ------------------------------------------
    private fun ship(s: ShapeRenderer, p: Prop) {
        val sz = p.size; val x = p.x; val y = p.y
        // One base color yields three tones: the hull itself, 30% darker for the planks and mast
        // lines, and 20% lighter for the deck sheen.
        val hull = c(p.color); val hullDark = c(p.color, -0.3f); val hullLight = c(p.color, 0.2f)
        // shadow under ship
        s.setColor(0f, 0f, 0f, 0.15f); s.ellipse(x - sz * 0.55f, y - sz * 0.04f, sz * 1.1f, sz * 0.10f)
        // rotten hull tapering to the seafloor
        quad(s, x - sz * 0.5f, y + sz * 0.22f, x + sz * 0.52f, y + sz * 0.12f, x + sz * 0.34f, y - sz * 0.02f, x - sz * 0.38f, y + sz * 0f, hull)
        // ship deck sheen
        quad(s, x - sz * 0.5f, y + sz * 0.22f, x + sz * 0.52f, y + sz * 0.12f, x + sz * 0.5f, y + sz * 0.16f, x - sz * 0.5f, y + sz * 0.26f, hullLight)
        // hull planks
        for (i in 0..2) { s.setColor(hullDark); s.circle(x - sz * 0.25f + i * sz * 0.22f, y + sz * 0.11f - i * sz * 0.012f, sz * 0.03f) }
        // broken mast
        s.setColor(hullDark)
        s.rectLine(x - sz * 0.02f, y + sz * 0.2f, x + sz * 0.06f, y + sz * 0.78f, sz * 0.03f)
        // tattered sail
        s.rectLine(x + sz * 0.02f, y + sz * 0.62f, x + sz * 0.30f, y + sz * 0.6f, sz * 0.02f)
        // The sail is two translucent triangles that share an edge, the second a little darker
        // than the first.
        s.setColor(0.9f, 0.88f, 0.8f, 0.85f)
        s.triangle(x + sz * 0.05f, y + sz * 0.6f, x + sz * 0.05f, y + sz * 0.3f, x + sz * 0.28f, y + sz * 0.46f)
        s.setColor(0.8f, 0.78f, 0.7f, 0.85f)
        s.triangle(x + sz * 0.28f, y + sz * 0.46f, x + sz * 0.05f, y + sz * 0.3f, x + sz * 0.2f, y + sz * 0.36f)
        // hull bow point
        s.setColor(hull)
        s.triangle(x - sz * 0.5f, y + sz * 0.22f, x - sz * 0.62f, y + sz * 0.4f, x - sz * 0.44f, y + sz * 0.24f)
    }

    /**
     * Splits the quad along the diagonal from corner 1 to corner 3, so the corners must run in
     * order around a convex outline.
     */
    private fun quad(s: ShapeRenderer, x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float, x4: Float, y4: Float, color: Color) {
        s.setColor(color)
        s.triangle(x1, y1, x2, y2, x3, y3)
        s.triangle(x1, y1, x3, y3, x4, y4)
    }

    // -- glowing smooth coral tower -----------------------------------------
    private fun coralTower(s: ShapeRenderer, p: Prop, time: Float, night: Float) {
        val sz = p.size
        val glow = c(p.color)
        // gentle bloom
        val pulse = 0.18f + 0.10f * sin(1.3f * time + p.x) + night * 0.25f
        s.setColor(glow.r, glow.g, glow.b, pulse)
        s.circle(p.x, p.y + sz * 0.45f, sz * 0.62f)
        // core branching
        s.setColor(c(p.color))
        // Four stacked ellipses, each narrower and higher than the last, form the tapering trunk.
        s.ellipse(p.x - sz * 0.30f, p.y, sz * 0.60f, sz * 0.34f)
        s.ellipse(p.x - sz * 0.22f, p.y + sz * 0.18f, sz * 0.44f, sz * 0.38f)
        s.ellipse(p.x - sz * 0.15f, p.y + sz * 0.42f, sz * 0.30f, sz * 0.34f)
        s.ellipse(p.x - sz * 0.09f, p.y + sz * 0.66f, sz * 0.18f, sz * 0.26f)
        // polyp nubs
        s.setColor(c(p.color, 0.45f))
        for (i in 0..6) {
            // The nubs climb from 0.10 to 0.76 sz; their offset radius cycles through 0.10, 0.15
            // and 0.20 sz, and the 0.9 angle step swings them from side to side.
            val a = i * 0.9f + p.x * 0.01f
            val r = sz * (0.10f + 0.05f * (i % 3))
            s.circle(p.x + r * cos(a), p.y + sz * (0.10f + i * 0.11f), sz * 0.035f)
        }
        // two side branches
        s.setColor(c(p.color))
        s.rectLine(p.x - sz * 0.25f, p.y + sz * 0.30f, p.x - sz * 0.46f, p.y + sz * 0.50f, sz * 0.06f)
        // A circle at each branch tip rounds off the line's square end.
        s.circle(p.x - sz * 0.46f, p.y + sz * 0.50f, sz * 0.05f)
        s.rectLine(p.x + sz * 0.25f, p.y + sz * 0.34f, p.x + sz * 0.44f, p.y + sz * 0.56f, sz * 0.06f)
        s.circle(p.x + sz * 0.44f, p.y + sz * 0.56f, sz * 0.05f)
    }

    // -- treasure chest, half buried, gold-rimmed ---------------------------
    private fun chest(s: ShapeRenderer, p: Prop) {
        val sz = p.size
        // sand shadow
        s.setColor(0f, 0f, 0f, 0.18f); s.ellipse(p.x - sz * 0.62f, p.y - sz * 0.06f, sz * 1.24f, sz * 0.16f)
        // body
        s.setColor(c(p.color, -0.2f)); s.rect(p.x - sz * 0.55f, p.y, sz * 1.1f, sz * 0.5f)
        // Paints a lighter band over the top 0.22 sz of the darker 0.5 sz body.
        s.setColor(c(p.color)); s.rect(p.x - sz * 0.55f, p.y + sz * 0.28f, sz * 1.1f, sz * 0.22f)
        // lid (slightly open look)
        s.ellipse(p.x - sz * 0.55f, p.y + sz * 0.36f, sz * 1.1f, sz * 0.34f)
        // gold trim + lock
        s.setColor(1f, 0.82f, 0.25f, 1f)
        // The lock plate is centered on p.x; the trim strip beneath it straddles the band's lower
        // edge, from 0.26 to 0.30 sz.
        s.rect(p.x - sz * 0.07f, p.y + sz * 0.30f, sz * 0.14f, sz * 0.2f)
        s.rect(p.x - sz * 0.55f, p.y + sz * 0.26f, sz * 1.1f, sz * 0.04f)
        // shimmer
        s.setColor(1f, 0.9f, 0.4f, 0.8f); s.circle(p.x + sz * 0.3f, p.y + sz * 0.66f, sz * 0.05f)
    }
}
