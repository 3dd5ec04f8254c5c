package com.renlano.tv

import com.badlogic.gdx.graphics.Pixmap
import reef.core.CreatureType
import reef.core.Rng
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Procedurally draws the creatures that swim into the aquarium, one drawing per [CreatureType], all in
 * the app's chibi look: an oversized round body with a bold dark-plum (#3C2846) outline, button eyes
 * (a pupil + a tiny white glint), pink cheeks and a small smile. The body colour of each creature is
 * picked from a small per-species palette by the given [Rng].
 */
object CreatureArt {
    /** Pick one of [c]'s colours by [rng]. */
    private fun pick(rng: Rng, vararg c: Int): Int = c[rng.int(0, c.size)]

    /**
     * Each call allocates a new Pixmap, which the caller owns and must dispose. The rng is read
     * only through pick: once per drawing, twice for the turtle.
     */
    fun make(type: CreatureType, rng: Rng): Pixmap = when (type) {
        CreatureType.FISH -> fish(rng)
        CreatureType.JELLY -> jelly(rng)
        CreatureType.OCTOPUS -> octopus(rng)
        CreatureType.CRAB -> crab(rng)
        CreatureType.SHELL -> shell(rng)
        // OTHER reuses the fish drawing.
        CreatureType.OTHER -> fish(rng)
        CreatureType.TURTLE -> turtle(rng)
        CreatureType.SEAHORSE -> seahorse(rng)
        CreatureType.WHALE -> whale(rng)
        CreatureType.PUFFER -> puffer(rng)
        CreatureType.STARFISH -> starfish(rng)
        CreatureType.URCHIN -> urchin(rng)
    }

    // --- the chibi outline + face language (shared by every creature) ---

    internal val outline = rgba(60, 40, 70)                  // the bold dark-plum line

    /** Pack 8-bit channels into an RGBA8888 colour. */
    internal fun rgba(r: Int, g: Int, b: Int, a: Int = 255): Int = (r shl 24) or (g shl 16) or (b shl 8) or a

    internal fun fillEllipse(p: Pixmap, cx: Float, cy: Float, rx: Float, ry: Float, color: Int) {
        p.setColor(color)
        val y0 = (cy - ry).toInt().coerceAtLeast(0)
        val y1 = (cy + ry).toInt().coerceAtMost(p.height - 1)
        for (y in y0..y1) {
            val t = (y - cy) / ry
            val w = 1f - t * t
            // toInt truncates toward zero, so the first row can sit just outside the ellipse,
            // where w goes negative; that row is skipped rather than passed to sqrt.
            if (w < 0f) continue
            val half = sqrt(w) * rx
            // The span is at least 1 px wide, so the very top and bottom rows still mark a pixel.
            // Worked example: rx = ry = 10 and a row 6 below cy gives t = 0.6, w = 0.64 and half =
            // 8, so the span is 16 px.
            p.fillRectangle((cx - half).toInt(), y, (half * 2).toInt().coerceAtLeast(1), 1)
        }
    }

    /** A chibi blob: a dark-plum outline ellipse [border] px larger behind a solid fill. */
    internal fun blob(p: Pixmap, cx: Float, cy: Float, rx: Float, ry: Float, color: Int, border: Float = 6f) {
        // The outline goes first and the fill over it. Swapping the order would hide the fill.
        fillEllipse(p, cx, cy, rx + border, ry + border, outline)
        fillEllipse(p, cx, cy, rx, ry, color)
    }

    /** A thick "stamped" segment (a circle swept between two points) — the limb / tentacle brush. */
    internal fun thickLine(p: Pixmap, x0: Float, y0: Float, x1: Float, y1: Float, r: Float, color: Int) {
        val dx = x1 - x0; val dy = y1 - y0
        // There is one stamp per ~2 px of length, and at least one step, so a zero-length segment
        // still stamps a circle. For example, a 20 px segment gives 10 steps and 11 circles. The
        // radius is truncated, so 3.5 stamps as 3.
        val steps = (hypot(dx, dy) / 2f).toInt().coerceAtLeast(1)
        p.setColor(color)
        for (i in 0..steps) {
            val t = i / steps.toFloat()
            p.fillCircle((x0 + t * dx).toInt(), (y0 + t * dy).toInt(), r.toInt())
        }
    }

    /** A filled triangle with a bold dark outline ([border] px grown from its centroid). */
    private fun tri(p: Pixmap, x1: Int, y1: Int, x2: Int, y2: Int, x3: Int, y3: Int, color: Int, border: Int = 5) {
        val cx = (x1 + x2 + x3) / 3f; val cy = (y1 + y2 + y3) / 3f
        fun grow(x: Int, y: Int): Pair<Int, Int> {
            // Each vertex is pushed [border] px outward along the line from the centroid. The
            // distance is clamped to at least 1 so a vertex lying on the centroid never divides by
            // zero.
            val dx = x - cx; val dy = y - cy; val d = sqrt(dx * dx + dy * dy).coerceAtLeast(1f)
            return Pair((x + dx / d * border).toInt(), (y + dy / d * border).toInt())
        }
        val a1 = grow(x1, y1); val a2 = grow(x2, y2); val a3 = grow(x3, y3)
        // The grown outline triangle is drawn first and the true triangle over it, leaving an
        // outline rim. With border 0 both triangles are identical.
        p.setColor(outline); p.fillTriangle(a1.first, a1.second, a2.first, a2.second, a3.first, a3.second)
        p.setColor(color); p.fillTriangle(x1, y1, x2, y2, x3, y3)
    }

    /** A chibi eye: dark-plum-ringed white ball; the dark pupil sits right-of-centre with one white
     *  glint up-right. */
    internal fun eye(p: Pixmap, cx: Float, cy: Float, r: Float) {
        // Layers are drawn back to front: a 3 px ring, the white ball, the pupil 0.2r right of
        // centre, then the glint. With r = 15 the ring radius is 18, the pupil radius 8.25 and the
        // glint radius 3.
        fillEllipse(p, cx, cy, r + 3f, r + 3f, outline)
        fillEllipse(p, cx, cy, r, r, rgba(255, 255, 255))
        fillEllipse(p, cx + r * 0.20f, cy, r * 0.55f, r * 0.55f, rgba(40, 30, 50))
        fillEllipse(p, cx + r * 0.35f, cy - r * 0.25f, r * 0.20f, r * 0.20f, rgba(255, 255, 255))
    }

    /** A soft pink blush ellipse on a cheek. */
    internal fun blush(p: Pixmap, cx: Float, cy: Float, r: Float) =
        fillEllipse(p, cx, cy, r, r * 0.65f, rgba(255, 140, 160, 170))

    /** A small smile, drawn as a chain of small plum dots along the lower arc of a flattened circle. */
    private fun smile(p: Pixmap, cx: Float, cy: Float, w: Float) {
        p.setColor(outline)
        // the arc runs from 0.15π to 0.85π, i.e. the lower part of the ellipse
        for (i in 0..20) {
            // The angles run from 0.15π to 0.85π, where sin is positive. In y-down Pixmap rows
            // that places the dots below cy. The arc spans about ±0.89·w across and up to 0.5·w
            // deep, in 21 dots.
            val s = (0.15f + 0.7f * i / 20f) * PI.toFloat()
            p.fillCircle((cx + cos(s) * w).toInt(), (cy + sin(s) * w * 0.5f).toInt(), 2)
        }
    }

    /** Bring a colour [t] of the way to white (negative [t] darkens); the alpha is kept. */
    internal fun lighter(c: Int, t: Float): Int {
        // Each channel moves the fraction t of its distance to 255. For example, v = 100 and t =
        // 0.25 gives 100 + 155·0.25 = 138.75, stored as 138. For t in 0..1 every channel stays
        // within 0..255.
        fun ch(shift: Int): Int { val v = (c ushr shift) and 0xFF; return (v + (255 - v) * t).toInt() }
        return rgba(ch(24), ch(16), ch(8), c and 0xFF)
    }

    // --- fish: chibi round-bodied fish ---

    private fun fish(rng: Rng): Pixmap {
        val w = 256; val h = 160
        val p = Pixmap(w, h, Pixmap.Format.RGBA8888)
        val body = pick(rng, rgba(255, 150, 60), rgba(250, 110, 130), rgba(120, 190, 255),
            rgba(255, 215, 80), rgba(170, 140, 255))
        val fin = lighter(body, 0.25f)
        val cy = 82f
        // the tail behind the body
        tri(p, 70, cy.toInt(), 14, (cy - 52).toInt(), 14, (cy + 48).toInt(), fin)
        // the top and bottom fins
        tri(p, w - 146, (cy - 44).toInt(), w - 96, (cy - 76).toInt(), w - 81, (cy - 38).toInt(), fin)
        tri(p, 120, (cy + 38).toInt(), 150, (cy + 70).toInt(), 170, (cy + 36).toInt(), fin)
        // the big round body (dark-outlined), with a lighter belly
        blob(p, 150f, cy, 92f, 56f, body)
        fillEllipse(p, 150f, 118f, 70f, 14f, lighter(body, 0.45f))
        // a lighter vertical stripe across the body
        p.setColor(lighter(body, 0.3f)); p.fillRectangle(118, (cy - 42).toInt(), 14, 84)
        // the face, big in the front
        val ex = w - 61f; val ey = cy - 14f
        eye(p, ex, ey, 15f)
        blush(p, ex - 5f, ey + 32f, 14f)
        smile(p, ex + 23f, ey + 24f, 9f)
        return p
    }

    // --- jelly: a saucer bell dome + wavy tentacles ---

    private fun jelly(rng: Rng): Pixmap {
        val w = 200; val h = 256
        val p = Pixmap(w, h, Pixmap.Format.RGBA8888)
        val body = pick(rng, rgba(255, 170, 205, 240), rgba(176, 160, 255, 240),
            rgba(130, 222, 240, 240), rgba(255, 200, 130, 240))
        val cream = lighter(body, 0.20f)
        val under = lighter(body, 0.05f)                    // the thin tentacles' colour
        // The bottom edge of the cap is three full sine waves across x = 14..186 (6π over 172 px),
        // swinging ±7 px about y = 126. At x = 14 it is 126; about 14 px further on it reaches
        // 133.
        fun capBottom(x: Float) = 126f + sin((x - 14f) / 172f * 6f * PI.toFloat()) * 7f
        val minorXs = floatArrayOf(40f, 62f, 138f, 160f)
        // Pass 0 draws every strand's outline before pass 1 fills any strand, so one outline never
        // cuts across a neighbouring strand's fill.
        for (pass in 0..1) {
            val pad = if (pass == 0) 3.2f else 0f        // the outline pass widens each strand by 3.2px
            val minorBorder = if (pass == 0) outline else under
            val majorBorder = if (pass == 0) outline else cream
            // Reach alternates 96/110 by i % 2, and each strand gets its own phase i·1.3, so
            // neighbouring strands sway out of step.
            for ((i, x) in minorXs.withIndex()) jellyWavy(p, x, 126f, 96f + (i % 2) * 14f, 8f, 3.2f, 1.6f, i * 1.3f, minorBorder, pad)
            val mid = w / 2f
            for ((i, x) in floatArrayOf(mid - 16f, mid, mid + 16f).withIndex()) jellyWavy(p, x, 128f, 100f + (i % 2) * 10f, 10f, 7f, 3f, i * 1.9f + 0.6f, majorBorder, pad)
        }
        // The cap (drawn over the tentacle roots): a dome above the equator y=100 over a base slab whose
        // bottom edge waves. Two passes: an outline pass padded by 6px, then the unpadded fill pass.
        val capTop = 74f; val baseY = 100f; val capSide = 14f; val capMid = w / 2f
        val capSemiX = capMid - capSide; val pad = 6f
        for (pass in 0..1) {
            val (g, fill) = if (pass == 0) pad to outline else 0f to body
            p.setColor(fill); var x = capSide - g
            while (x <= w - capSide + g) {
                val t = (x - capMid) / (capSemiX + g)
                // Columns with |t| ≥ 1 are skipped, so the sqrt argument stays positive.
                if (t > -1f && t < 1f) {
                    val topY = baseY - (capTop + g) * sqrt(1f - t * t)     // dome above the equator (+pad wider)
                    // Columns are 2 px wide but advance by 1 px, so truncated x positions never
                    // leave gaps. The height is at least 1 px.
                    p.fillRectangle(x.toInt(), topY.toInt(), 2, (capBottom(x) + 0.9f * g - topY).toInt().coerceAtLeast(1))  // base slab (+pad deeper)
                }; x += 1f
            }
        }
        // a soft highlight gloss + a few sparkles on the dome
        fillEllipse(p, 66f, 62f, 24f, 11f, rgba(255, 255, 255, 130))
        for ((sx, sy, sr) in listOf(Triple(138f, 58f, 7f), Triple(152f, 80f, 5f), Triple(118f, 46f, 4.5f)))
            fillEllipse(p, sx, sy, sr, sr, rgba(255, 255, 255, 110))
        // the face, on the dome's flat face
        eye(p, 74f, 98f, 12.5f)
        eye(p, 126f, 98f, 12.5f)
        blush(p, 52f, 118f, 11f)
        blush(p, 148f, 118f, 11f)
        smile(p, 100f, 112f, 9f)
        return p
    }

    /** One jelly tentacle: a wavy stroke hanging [reach] px down from (originX, top), swaying sideways
     *  by up to about [bulge] px (growing toward the tip) and tapering [wTop]→[wEnd] px; [pad] widens it
     *  for the dark outline pre-pass. Built from 18 stamped [thickLine] segments. */
    private fun jellyWavy(
        p: Pixmap, originX: Float, top: Float, reach: Float, bulge: Float,
        wTop: Float, wEnd: Float, period: Float, border: Int, pad: Float
    ) {
        val segs = 18
        var px = originX; var py = top
        for (s in 1..segs) {
            val t = s / segs.toFloat()
            // The sway amplitude is bulge·(0.4 + t): from about 0.46·bulge at the first joint to
            // 1.4·bulge at the tip. For example, bulge 8 gives up to 11.2 px at the tip.
            val cx = originX + sin(5.2f * t + period) * bulge * (0.4f + t)
            val cy = top + reach * t
            // The pad is added along the whole length, so the outline pass is uniformly wider than
            // the fill pass.
            val r = wTop + (wEnd - wTop) * t + pad
            thickLine(p, px, py, cx, cy, r, border)
            px = cx; py = cy
        }
    }

    // --- octopus: a round head + six stubby tentacles hanging below ---

    private fun octopus(rng: Rng): Pixmap {
        val w = 256; val h = 256
        val p = Pixmap(w, h, Pixmap.Format.RGBA8888)
        val body = pick(rng, rgba(240, 110, 140), rgba(255, 140, 90),
            rgba(160, 120, 230), rgba(90, 190, 170))
        // tentacles FIRST (behind the head): a chain of stamped segments each, hanging under the head
        fun tentacle(i: Int, extra: Float, color: Int) {
            val segs = 16
            val startX = 72f + 22f * i
            // dir ranges from −10.5 (i = 0) to +10.5 (i = 5), so the outer tentacles splay
            // outward. Each tip lands 4·dir px sideways from its start.
            val top = 146f; val dir = 4.2f * (i.toFloat() - 2.5f)
            var px = startX; var py = top
            for (s in 1..segs) {
                val cx = startX + dir * s / 4f + sin(0.55f * s + i) * 8f
                val cy = top + 5.2f * s
                // The radius tapers from 11.6 to 5.6 over 16 segments; the outline pass adds 6 px.
                val r = (12f - 0.4f * s) + extra
                thickLine(p, px, py, cx, cy, r, color); px = cx; py = cy
            }
        }
        // every tentacle's outline pass, then every tentacle's fill pass
        for (i in 0..5) tentacle(i, 6f, outline)
        for (i in 0..5) tentacle(i, 0f, body)
        // the big round head, lit on the top
        blob(p, w * 0.5f, 100f, 78f, 84f, body)
        fillEllipse(p, 100f, 50f, 22f, 12f, rgba(255, 255, 255, 110))
        // the face, big
        eye(p, 98f, 110f, 17f)
        eye(p, 158f, 110f, 17f)
        blush(p, 74f, 142f, 14f)
        blush(p, 182f, 142f, 14f)
        smile(p, 128f, 135f, 12f)
        return p
    }

    // --- crab: a squat dome body, two claws, six thick legs, eye-stalks ---

    private fun crab(rng: Rng): Pixmap {
        val w = 256; val h = 180
        val p = Pixmap(w, h, Pixmap.Format.RGBA8888)
        val body = pick(rng, rgba(240, 90, 80), rgba(255, 140, 70), rgba(230, 110, 160))
        val cx = w / 2f
        // three legs per side (outline then fill), splaying out
        for (side in 0..1) {
            val sx = if (side == 0) cx - 58f else cx + 58f
            for (k in 0..2) {
                // Leg k ends 46 + 4k px out to the side. Starts step down 12 px per leg and ends 8
                // px per leg.
                val ex = sx + (if (side == 0) -1f else 1f) * (46f + 4f * k)
                val ey = 150f + k * 8f
                thickLine(p, sx, 110f + 12f * k, ex, ey, 7f, outline)
            }
        }
        // This fill pass uses radius 3.5 (stamped as 3) against the outline's 7, leaving a 4 px
        // rim. It runs only after all six outlines are drawn.
        for (side in 0..1) {
            val sx = if (side == 0) cx - 58f else cx + 58f
            for (k in 0..2) {
                thickLine(p, sx, 110f + 12f * k, sx + (if (side == 0) -1f else 1f) * (46f + 4f * k), 150f + k * 8f, 3.5f, body)
            }
        }
        // the two claws (big rounded pincers on stalks)
        for (side in 0..1) {
            val s = if (side == 0) -1f else 1f
            val ax = cx + s * 96f; val ay = 44f
            thickLine(p, cx + s * 60f, 96f, ax, 58f, 9f, outline)   // arm
            thickLine(p, cx + s * 60f, 96f, ax, 58f, 5f, body)
            // The pincer blob comes after its arm, so it covers the arm's end.
            blob(p, ax, ay, 26f, 22f, body)                         // pincer
            // the pincer notch (small V)
            p.setColor(outline)
            // The notch triangle is drawn after the pincer, so it cuts into the pincer's fill.
            p.fillTriangle(ax.toInt(), ay.toInt(), (ax + s * 16f).toInt(), 24, (ax + s * 4f).toInt(), 30)
        }
        // the body dome (a wide low disc)
        blob(p, cx, 112f, 76f, 46f, body)
        // two eye-stalks with chunky eyes on top
        for (side in 0..1) {
            val ex = cx + (if (side == 0) -1f else 1f) * 24f
            // The stalk is drawn before the eye, so the eye covers its top.
            thickLine(p, ex, 78f, ex, 62f, 3f, outline)
            eye(p, ex, 58f, 12f)
        }
        blush(p, cx - 46f, 124f, 12f)
        blush(p, cx + 46f, 124f, 12f)
        smile(p, cx, 124f, 11f)
        return p
    }

    // --- shell: a fan-scallop — radial ribs fanning UP from a hinge at the bottom ---

    private fun shell(rng: Rng): Pixmap {
        val w = 160; val h = 160
        val p = Pixmap(w, h, Pixmap.Format.RGBA8888)
        val body = pick(rng, rgba(255, 190, 200), rgba(255, 225, 150),
            rgba(190, 210, 255), rgba(200, 235, 190))
        val cx = w / 2f; val top = 24f; val hingeY = 128f
        // the fan: an outlined ellipse
        fillEllipse(p, cx, 90f, 72f, 56f, outline)
        fillEllipse(p, cx, 90f, 66f, 50f, body)
        // radial ribs fanning from the hinge
        for (k in -3..3) {                                             // rays from hinge toward the arc
            // The rays span −156° to −24°, 22° apart. Negative sin sends them upward from the
            // hinge; the centre rib ends at y = 46.
            val ang = (-90f + k * 22f) * PI.toFloat() / 180f
            thickLine(p, cx, hingeY, cx + cos(ang) * 64f, hingeY + sin(ang) * 82f, 3f, lighter(body, -0.28f))
        }
        // the hinge nub at the bottom
        fillEllipse(p, cx, hingeY - 2f, 24f, 12f, outline)
        fillEllipse(p, cx, hingeY - 2f, 20f, 9f, lighter(body, 0.30f))
        // the face, up top on the fan
        eye(p, cx - 20f, top + 58f, 9f)
        eye(p, cx + 20f, top + 58f, 9f)
        blush(p, cx - 34f, top + 76f, 9f)
        blush(p, cx + 34f, top + 76f, 9f)
        return p
    }

    // --- turtle: a domed shell with lighter plates over a cream underside, flippers and a head on the right ---

    private fun turtle(rng: Rng): Pixmap {
        val w = 256; val h = 214
        val p = Pixmap(w, h, Pixmap.Format.RGBA8888)
        // The shell colour is picked before the skin colour. Swapping the order changes which rng
        // values pick which colour.
        val shell = pick(rng, rgba(150, 214, 140), rgba(255, 196, 120),
            rgba(255, 170, 190), rgba(150, 200, 255))
        val skin = pick(rng, rgba(196, 230, 150), rgba(255, 226, 150), rgba(255, 210, 190))
        val rim = lighter(shell, 0.35f)
        // flippers and tail behind everything
        blob(p, 54f, 154f, 27f, 15f, skin)
        blob(p, 168f, 166f, 32f, 16f, skin)
        blob(p, 40f, 118f, 14f, 10f, skin)
        // the cream underside
        blob(p, 120f, 134f, 92f, 38f, rgba(255, 244, 214))
        // the head
        blob(p, 214f, 98f, 34f, 31f, skin)
        // the domed shell with a lighter lower rim
        blob(p, 118f, 96f, 88f, 68f, shell, 7f)
        fillEllipse(p, 118f, 140f, 84f, 14f, rim)
        // the lighter shell plates
        val plate = lighter(shell, 0.45f)
        val seam = rgba(255, 255, 255, 120)
        fillEllipse(p, 118f, 84f, 26f, 22f, plate)
        fillEllipse(p, 70f, 98f, 17f, 15f, plate)
        fillEllipse(p, 166f, 98f, 17f, 15f, plate)
        fillEllipse(p, 90f, 56f, 15f, 11f, plate)
        fillEllipse(p, 146f, 56f, 15f, 11f, plate)
        fillEllipse(p, 118f, 122f, 20f, 11f, plate)
        thickLine(p, 118f, 106f, 118f, 118f, 1.8f, seam)
        // a soft shine on the shell
        fillEllipse(p, 92f, 60f, 20f, 8f, rgba(255, 255, 255, 120))
        // the face, on the head
        eye(p, 224f, 90f, 12f)
        blush(p, 214f, 112f, 9f)
        smile(p, 230f, 108f, 7f)
        return p
    }

    // --- shared helpers ---

    /** Fill a silhouette made of several ellipses: every part's outline first, then every part's
     *  body, so no part's outline cuts into a neighbouring part's fill. */
    private fun union(p: Pixmap, parts: List<FloatArray>, body: Int, border: Float = 6f) {
        for (part in parts) fillEllipse(p, part[0], part[1], part[2] + border, part[3] + border, outline)
        for (part in parts) fillEllipse(p, part[0], part[1], part[2], part[3], body)
    }

    /** Sample round blobs along a tapering polyline of (x, y, radius) points into a part-list. */
    private fun tube(pts: List<Triple<Float, Float, Float>>): List<FloatArray> {
        val out = ArrayList<FloatArray>()
        for (i in 0 until pts.size - 1) {
            val (ax, ay, ar) = pts[i]; val (bx, by, br) = pts[i + 1]
            // The tube places one circle per ~3 px, with at least 2 steps. For example, chest
            // (112,54,28) to neck (90,88,16) has len ≈ 40.5, giving 13 steps and 14 circles whose
            // radius shrinks from 28 to 16. Neighbouring segments share their endpoints, so each
            // joint is stamped twice.
            val len = hypot(bx - ax, by - ay); val steps = (len / 3f).toInt().coerceAtLeast(2)
            for (s in 0..steps) { val t = s / steps.toFloat(); val r = ar + (br - ar) * t; out += floatArrayOf(ax + (bx - ax) * t, ay + (by - ay) * t, r, r) }
        }
        return out
    }

    // --- seahorse: an upright S-curve body ending in a curled tail, a forward snout, a fin along the
    // back, a light belly strip with rings, and a few light spots ---

    private fun seahorse(rng: Rng): Pixmap {
        val w = 170; val h = 256
        val p = Pixmap(w, h, Pixmap.Format.RGBA8888)
        val body = pick(rng, rgba(255, 196, 96), rgba(255, 160, 150),
            rgba(190, 160, 250), rgba(120, 214, 196))
        val lite = lighter(body, 0.55f); val dark = lighter(body, 0.35f)
        // a small outlined blob behind the tail, with three soft white strokes on it
        blob(p, 56f, 156f, 15f, 24f, dark, 4f)
        for (s in -1..1) thickLine(p, 56f, 156f + s * 11f, 47f, 156f + s * 13f, 1.6f, rgba(255, 255, 255, 150))
        // the S-curve trunk: wide chest (~28) → neck (~16) → belly → the tail curling under
        val pts = listOf(
            Triple(112f, 54f, 28f),                                   // chest (widest)
            Triple(90f, 88f, 16f),                                    // neck (narrows)
            Triple(110f, 124f, 34f),                                  // pot-bellied front
            Triple(94f, 164f, 30f),                                   // back bows left
            Triple(74f, 196f, 19f),
            Triple(62f, 222f, 12f),
            Triple(68f, 238f, 8f),                                    // tail curls under left
            Triple(86f, 247f, 6.5f), Triple(103f, 238f, 5.5f),
            Triple(106f, 222f, 4.6f), Triple(94f, 213f, 4f),
        )
        // head + snout: a tapering tube from the back of the head forward to the snout tip
        val head = ArrayList(tube(pts))
        // The head tube goes into the same part-list as the trunk, so union outlines every part
        // before filling any. That way no outline line is left where the head meets the chest.
        head.addAll(tube(listOf(
            Triple(124f, 60f, 10f),       // back of the head
            Triple(158f, 74f, 7.5f),      // snout tip
        )))
        union(p, head, body)
        // the light belly strip down the front, with horizontal rings
        fillEllipse(p, 112f, 138f, 15f, 46f, lite)
        // The rings are drawn in the body colour across the lighter strip. Their half-widths
        // shrink from 22 to 16 px, 15 px apart.
        for (k in 0..5) fillEllipse(p, 108f, 112f + k * 15f, 22f - k * 1.2f, 1.6f, body)
        // a fin of three outlined ellipses along the top of the head
        for ((fx, tipY) in listOf(Pair(84f, 36f), Pair(94f, 28f), Pair(106f, 27f))) {
            fillEllipse(p, fx, tipY, 6.5f, 11f, outline)          // dark outline
            fillEllipse(p, fx, tipY, 4f, 8.5f, dark)              // fin colour inside
        }
        // the big chibi eye + snout tip
        eye(p, 114f, 50f, 11.5f)
        blush(p, 114f, 70f, 9f)
        fillEllipse(p, 156f, 75f, 2.6f, 2.2f, outline)         // nostril at the snout tip
        // belly spots
        for ((sx, sy) in listOf(Pair(88f, 150f), Pair(86f, 178f), Pair(92f, 128f))) fillEllipse(p, sx, sy, 3.6f, 3.6f, lite)
        return p
    }

    // --- whale: a long blunt body with a fluke tail at the LEFT, pleat lines and a soft belly;
    // a spray plume out of the blowhole ---

    private fun whale(rng: Rng): Pixmap {
        val w = 320; val h = 200
        val p = Pixmap(w, h, Pixmap.Format.RGBA8888)
        val body = pick(rng, rgba(110, 170, 240), rgba(140, 150, 230), rgba(110, 200, 220))
        val lite = lighter(body, 0.6f)
        // the spray plume above the blowhole (drawn first, so the body covers its base)
        thickLine(p, 190f, 36f, 180f, 8f, 4f, rgba(200, 235, 255))
        thickLine(p, 196f, 36f, 210f, 10f, 4f, rgba(200, 235, 255))
        // the fluke tail at the LEFT: the tail stock's outline, the two lobes, then the stock's fill
        thickLine(p, 96f, 128f, 56f, 98f, 24f, outline)              // tail stock outline
        blob(p, 40f, 76f, 30f, 13f, body, 5f)                       // left lobe
        blob(p, 80f, 66f, 26f, 12f, body, 5f)                       // right lobe
        thickLine(p, 96f, 128f, 56f, 98f, 18f, body)                 // tail stock
        // the big body
        blob(p, 168f, 118f, 138f, 64f, body, 7f)
        // the light belly (its own clean ellipse, well inside the body)
        fillEllipse(p, 178f, 152f, 112f, 26f, lite)
        // throat pleats (short lines on the belly)
        for (i in 0..4) thickLine(p, 120f + i * 22f, 134f, 124f + i * 22f, 152f, 2f, lighter(body, 0.35f))
        // the chibi flipper (small, at the front-bottom — on the BELLY line, not the back)
        blob(p, 196f, 166f, 30f, 12f, lighter(body, 0.2f), 5f)
        // a soft back shine + the chibi eye + smile + cheek
        fillEllipse(p, 120f, 76f, 30f, 10f, rgba(255, 255, 255, 110))
        eye(p, 254f, 106f, 13f)
        blush(p, 246f, 132f, 11f)
        smile(p, 266f, 128f, 12f)
        return p
    }

    // --- puffer: a big round spiky body + a tail fin + a little round mouth ---

    private fun puffer(rng: Rng): Pixmap {
        val w = 210; val h = 180
        val p = Pixmap(w, h, Pixmap.Format.RGBA8888)
        val body = pick(rng, rgba(255, 214, 90), rgba(255, 180, 130), rgba(160, 220, 150))
        val belly = lighter(body, 0.30f)
        // the tail fin at the left
        tri(p, 52, 92, 16, 64, 22, 120, belly, 4)
        // a ring of SPIKES around the rim — the signature "puffed and bristling" silhouette
        for (i in 0 until 14) {
            val a = (i / 14f) * 2f * PI.toFloat()
            val bx = 104f + cos(a) * 66f
            val by = 94f + sin(a) * 62f
            val tx = cos(a); val ty = sin(a)
            // Each spike's base is 12 px wide along the rim tangent, and its tip reaches 16 px
            // outward. Border 0 makes it a plain outline-coloured triangle. The body blob (68+6 by
            // 64+6) drawn next covers the bases.
            tri(p, (bx - ty * 6f).toInt(), (by + tx * 6f).toInt(), (bx + ty * 6f).toInt(), (by - tx * 6f).toInt(), (bx + tx * 16f).toInt(), (by + ty * 16f).toInt(), outline, 0)
        }
        // the round body on top
        blob(p, 104f, 94f, 68f, 64f, body, 6f)
        // the light belly patch
        fillEllipse(p, 108f, 130f, 50f, 22f, lighter(body, 0.55f))
        // a few polka dots
        for (i in 0 until 6) {
            // The dots form two rows of three, 34 px apart across and 14 px apart down.
            val dx = 70f + (i % 3) * 34f; val dy = 62f + (i / 3) * 14f
            fillEllipse(p, dx, dy, 5f, 5f, rgba(255, 255, 255, 140))
        }
        // a small outlined side fin in the lighter colour
        blob(p, 110f, 118f, 17f, 11f, belly, 4f)
        // the face, front + BIG
        val ex = 144f; val ey = 78f
        eye(p, ex, ey, 15f)
        blush(p, ex - 2f, ey + 32f, 11f)
        // the little round mouth
        fillEllipse(p, 176f, 100f, 11f, 9f, outline)
        fillEllipse(p, 176f, 100f, 6f, 5f, rgba(255, 140, 150))
        return p
    }

    // --- starfish: a 5-pointed star with rounded tips + light dots along each arm ---

    private fun starfish(rng: Rng): Pixmap {
        val w = 200; val h = 200
        val p = Pixmap(w, h, Pixmap.Format.RGBA8888)
        val body = pick(rng, rgba(255, 150, 90), rgba(255, 120, 150), rgba(255, 205, 90), rgba(190, 150, 255))
        val cx = w / 2f; val cy = 106f; val outerR = 97f; val innerR = 49f
        // the 5-point star: alternating outer (tip) / inner (notch) radii, filled as a fan of triangles
        starfishStar(p, cx, cy, outerR, innerR, outline)   // outline fill
        starfishStar(p, cx, cy, 88f, 42f, body)
        for (k in 0 until 5) {
            val ang = (-90f + k * 72f) * PI.toFloat() / 180f
            // a rounded body-coloured tip on each arm
            val bx = cx + cos(ang) * 80f; val by = cy + sin(ang) * 80f
            fillEllipse(p, bx, by, 9f, 9f, body)
            // 3 tiny light dots along each arm, pointing outward
            for (b in 1..3) {
                // There are three dots per arm, at 44, 60 and 76 px from the centre.
                val bxx = cx + cos(ang) * (28f + b * 16f); val byy = cy + sin(ang) * (28f + b * 16f)
                fillEllipse(p, bxx, byy, 3.5f, 3.5f, lighter(body, 0.55f))
            }
        }
        // the face, centre
        eye(p, cx - 18f, cy - 4f, 9f)
        eye(p, cx + 18f, cy - 4f, 9f)
        blush(p, cx - 34f, cy + 14f, 8f)
        blush(p, cx + 34f, cy + 14f, 8f)
        smile(p, cx, cy + 12f, 8f)
        return p
    }

    /** Fill a 5-point star (triangles from the centre out to each point). Colour via [color]. */
    private fun starfishStar(p: Pixmap, cx: Float, cy: Float, outerR: Float, innerR: Float, color: Int) {
        p.setColor(color)
        val pts = FloatArray(20)  // 10 verts (5 outer + 5 inner, alternating)
        for (i in 0 until 10) {
            // Vertices are 36° apart. Even indices are tips, with the first tip pointing straight
            // up (−90°).
            val ang = (-90f + i * 36f) * PI.toFloat() / 180f
            val r = if (i % 2 == 0) outerR else innerR
            pts[i * 2] = cx + cos(ang) * r; pts[i * 2 + 1] = cy + sin(ang) * r
        }
        // fan fill from the centre to each segment of the polygon
        for (i in 0 until 10) {
            // j wraps 9 → 0, which closes the polygon with its last triangle.
            val j = (i + 1) % 10
            p.fillTriangle(cx.toInt(), cy.toInt(), pts[i * 2].toInt(), pts[i * 2 + 1].toInt(), pts[j * 2].toInt(), pts[j * 2 + 1].toInt())
        }
    }

    // --- urchin: a chibi sea urchin — a soft round dome crowded with long spike rays;
    // the face is flat on the front of the dome ---

    private fun urchin(rng: Rng): Pixmap {
        val w = 200; val h = 200
        val p = Pixmap(w, h, Pixmap.Format.RGBA8888)
        val body = pick(rng, rgba(160, 110, 220), rgba(110, 130, 220), rgba(210, 110, 170))
        val spike = rgba(90, 60, 130)
        val cx = w / 2f; val cy = 108f; val rx = 48f; val ry = 46f
        // a ring of spikes in three lengths BEHIND the dome — two passes so every
        // spike's outline is drawn before the colours, so no outline tears another's fill
        for (pass in 0..1) for (i in 0 until 22) {
            val a = (i / 22f) * 2f * PI.toFloat()
            // Reach cycles 62, 74, 86 with i % 3.
            val reach = 62f + (i % 3) * 12f                 // long/short rays, a chaotic round urchin
            // Spike roots sit on a 36×34 ellipse inside the 48×46 dome, so the dome drawn
            // afterwards hides them.
            val bx = cx + cos(a) * 36f; val by = cy + sin(a) * 34f
            val tx = cx + cos(a) * reach; val ty = cy + sin(a) * reach * 0.96f
            // The outline pass uses width 7 and the colour pass 3.5, so each ray has a rim of
            // about 3–4 px. Colour-pass rays alternate between two colours by i % 2.
            val (col, wd) = if (pass == 0) outline to 7f else (if (i % 2 == 0) spike to 3.5f else lighter(body, 0.20f) to 3.5f)
            thickLine(p, bx, by, tx, ty, wd, col)
        }
        // the round dome body
        blob(p, cx, cy, rx, ry, body, 6f)
        fillEllipse(p, cx - 18f, cy - 20f, w * 0.07f, h * 0.04f, rgba(255, 255, 255, 120))   // a soft shine
        // the chibi face on the dome (eyes above a smile)
        eye(p, cx - 16f, cy - 2f, 10f)
        eye(p, cx + 18f, cy - 2f, 10f)
        blush(p, cx - 32f, cy + 18f, 9f)
        blush(p, cx + 34f, cy + 18f, 9f)
        smile(p, cx + 1f, cy + 16f, 9f)
        return p
    }
}
