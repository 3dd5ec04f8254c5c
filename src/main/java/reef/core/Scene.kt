/*
 * Holds a generated scene's data and the math its generator shares. Dune height is the sum of two
 * sine waves, and colours are packed into or blended between 0xRRGGBB integers.
 */
package reef.core

import kotlin.math.sin

const val WORLD_W = 1920f  // 邏輯世界寬
const val WORLD_H = 1080f  // 邏輯世界高

data class Scene(
    val seed: Long,
    val theme: Theme,
    val waterTop: Int,
    val waterBottom: Int,
    val dunes: List<Dune>,
    val rocks: List<Rock>,
    val plants: List<Plant>,
    val props: List<Prop>,
    val particles: Int,        // 漂浮粒子數
) {
    /** 前景沙丘的 y(世界座標),供底棲生物貼底。 */
    fun floorY(x: Float): Float = duneY(dunes.last(), x)
}

fun duneY(d: Dune, x: Float): Float =
    d.baseY + d.amplitude * sin(d.frequency * x + d.phase) +
        d.amplitude * 0.4f * sin(x * d.frequency * 2.3f + d.phase * 1.7f)

fun rgb(r: Int, g: Int, b: Int): Int =
    (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)

/** 逐色頻線性內插兩個 RGB 色。 */
fun mix(a: Int, b: Int, t: Float): Int {
    // Masks out one 8-bit channel from each colour and blends it linearly. With t 0.5, channels 95
    // and 110 give 102.5, which truncates to 102.
    fun ch(shift: Int): Int = ((a shr shift and 0xff) * (1 - t) + (b shr shift and 0xff) * t).toInt()
    return rgb(ch(16), ch(8), ch(0))
}
