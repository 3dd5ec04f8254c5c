/*
 * Computes a displacement for one point of a creature by a closed-form formula picked by species,
 * keeping no state between calls, and writes it into the caller's array. The array needs at least
 * two slots and is overwritten. Many branches fade the motion with clamped linear ramps or powers
 * of u or v so that part of the body stays still.
 */
package reef.core

import kotlin.math.cos
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sin

/**
 * Per-species swim offset for the point (u, v) of a creature at time [t],
 * scaled by the swim [effort].
 *
 * @param out [0] = dx, [1] = dy.
 */
object Wobble {

    fun offset(type: CreatureType, u: Float, v: Float, t: Float, effort: Float, out: FloatArray) {
        val dx: Float
        val dy: Float
        when (type) {
            CreatureType.FISH -> {
                // The tail weight is 1 at u = 0 and 0 at u = 1, so u = 0.5 gives 0.5^1.4 ≈ 0.38; a
                // u above 1 makes k negative and pow returns NaN.
                val k = 1f - u
                val tail = k.pow(1.4f)
                dx = -0.02f * tail * sin(7.0f * t - 4.5f * u + 1.2f)
                // Effort 0 gives amplitude factor 0.55 and effort 1 gives 1.25; the −4.5u phase
                // moves the crest toward larger u over time.
                dy = 0.10f * tail * (0.55f + 0.7f * effort) * sin(7.0f * t - 4.5f * u)
            }
            CreatureType.JELLY -> {
                // Ramps from 0 at v = 0.45 to 1 at v = 1, so v = 0.725 gives 0.5.
                val sub = ((v - 0.45f) / 0.55f).coerceIn(0f, 1f)
                // The second term is full at v = 0 and fades to nothing by v = 0.5.
                dx = 0.14f * (u - 0.5f) * sin(2.2f * t) * sub + 0.05f * sin(3.0f * t + 7.0f * v) * ((0.5f - v) / 0.5f).coerceIn(0f, 1f)
                dy = -0.05f * sin(2.2f * t) * sub
            }
            CreatureType.OCTOPUS -> {
                val sub = ((v - 0.55f) / 0.45f).coerceIn(0f, 1f)
                dx = 0.07f * sin(3.5f * t + 8.0f * v + u * 3.0f) * ((0.55f - v) / 0.55f).coerceIn(0f, 1f)
                dy = 0.015f * sin(1.8f * t) * sub + 0.02f * cos(3.5f * t + 8.0f * v + u * 3.0f) * ((0.55f - v) / 0.55f).coerceIn(0f, 1f)
            }
            CreatureType.CRAB -> {
                // Effort scales crab motion between 0.4 and 1.0.
                val e = 0.4f + 0.6f * effort
                dx = 0.02f * e * sin(9.0f * t + 10.0f * u) * ((0.3f - v) / 0.3f).coerceIn(0f, 1f)
                // abs keeps dy non-negative, giving two bobs per sine period.
                dy = 0.025f * e * abs(sin(9.0f * t))
            }
            CreatureType.SHELL -> {
                dx = 0f
                dy = 0.006f * sin(1.5f * t) * v
            }
            CreatureType.TURTLE -> {
                // Full at v = 0, zero from v = 0.62 up.
                val fin = ((0.62f - v) / 0.62f).coerceIn(0f, 1f)
                dx = 0.012f * sin(3.2f * t + 1.0f) * fin
                dy = 0.07f * fin * (0.5f + 0.7f * effort) * sin(3.2f * t - 2.0f * u)
            }
            CreatureType.SEAHORSE -> {
                val tail = ((0.5f - v) / 0.5f).coerceIn(0f, 1f)
                dx = 0.04f * sin(2.2f * t + 4.0f * v) + 0.05f * tail * sin(3.4f * t + 6.0f * v)
                dy = 0.01f * sin(3.0f * t)
            }
            CreatureType.WHALE -> {
                val k = 1f - u
                val tail = k.pow(1.2f)
                dx = -0.015f * tail * sin(3.2f * t - 3.5f * u + 1.2f)
                dy = 0.075f * tail * (0.6f + 0.6f * effort) * sin(3.2f * t - 3.5f * u)
            }
            CreatureType.PUFFER -> {
                val k = 1f - u
                val tail = k.pow(1.3f)
                dx = 0.012f * sin(9.0f * t + 3.0f * v)
                dy = 0.06f * tail * sin(9.0f * t - 4.0f * u)
            }
            CreatureType.STARFISH -> {
                dx = 0.012f * sin(1.5f * t + 3.0f * v + u * 2.0f)
                dy = 0.012f * sin(1.3f * t + u * 3.0f)
            }
            CreatureType.URCHIN -> {
                val drift = sin(2.4f * t)
                // Offsets point away from (0.5, 0.5) in proportion to distance, so the body pulses
                // about its centre.
                dx = 0.025f * (u - 0.5f) * drift
                dy = 0.025f * (v - 0.5f) * drift
            }
            CreatureType.OTHER -> {
                dx = 0.03f * sin(4.0f * v + 3.0f * t)
                dy = 0.03f * sin(3.0f * t + 4.0f * u)
            }
        }
        // Every when branch assigns both dx and dy, so these writes always have values.
        out[0] = dx
        out[1] = dy
    }
}
