package reef.core

// Seeded xorshift generator. Deterministic on purpose: same seed in, same sequence out.
class Rng(seed: Long) {
    /**
     * Xorshift keeps a zero state at zero forever, so a zero seed is swapped for a fixed nonzero
     * one.
     */
    private var s = if (seed == 0L) -7046029254386353131L else seed

    fun nextLong(): Long {
        var x = s
        x = x xor (x ushr 12)
        x = x xor (x shl 25)
        x = x xor (x ushr 27)
        s = x
        return x * 2685821657736338717L
    }

    /**
     * Keeps the top 24 bits and divides by 2^24, giving a value in [0, 1).
     */
    fun float(): Float = ((nextLong() ushr 40).toInt()) / (1 shl 24).toFloat()
    fun float(min: Float, max: Float): Float = min + (max - min) * float()
    fun int(min: Int, maxExclusive: Int): Int = min + (float() * (maxExclusive - min)).toInt()
}
