/*
 * Computes current satiety from a stored base value and timestamp, then maps it to an activity
 * multiplier and a hunger flag; it also formats an age label. Every function is pure and takes the
 * current time as an argument.
 */
package reef.core

/** 飽食度:隨時間衰減。 */
object Satiety {
    const val MAX = 12
    const val MIN = 1
    /** 初始飽食度。 */
    const val START = 8
    /** 每 2 小時掉 1 點。 */
    const val DECAY_MS = 2L * 60 * 60 * 1000

    /** 估算現在的飽食度:自 [stamp] 起每 [DECAY_MS] 掉 1 點,限制在 [MIN]..[MAX]。 */
    fun at(base: Int, stamp: Long, now: Long): Int =
        (base - ((now - stamp).coerceAtLeast(0) / DECAY_MS).toInt()).coerceIn(MIN, MAX)

    /** 年齡顯示文字(依出生時間回推)。 */
    fun ageText(bornMs: Long, now: Long): String {
        // Negative elapsed time clamps to 0, so a birth stamp later than now reads as newborn.
        val mins = (now - bornMs).coerceAtLeast(0) / 60_000
        return when {
            mins < 60 -> "剛出生"
            mins < 24 * 60 -> "${mins / 60} 小時"
            else -> "${mins / (24 * 60)} 天"
        }
    }

    /** 依飽食度決定活動節律倍率(餓 → 慢)。 */
    fun activity(satiety: Int): Float = when {
        satiety <= 1 -> 0.35f
        satiety == 2 -> 0.6f
        satiety == 3 -> 0.8f
        else -> 1f
    }

    fun isHungry(satiety: Int): Boolean = satiety <= 2
}
