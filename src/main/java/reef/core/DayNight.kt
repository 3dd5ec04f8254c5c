package reef.core

/**
 * World lighting. [Mode.AUTO] follows the hour of day; [Mode.DAY]/[Mode.NIGHT]
 * pin the light level instead.
 */
object DayNight {

    /** User-selectable light behaviour; [next] cycles in declaration order. */
    enum class Mode(val label: String) {
        AUTO("光線：依時間自動"),
        DAY("光線：固定白天"),
        NIGHT("光線：固定夜晚"),
        ;

        /**
         * Wraps so that NIGHT goes back to AUTO.
         */
        fun next(): Mode = entries[(ordinal + 1) % entries.size]
    }

    /** How dark night may get, 0..1. */
    const val NIGHT_DARKNESS = 0.5f

    /** Hermite smoothstep, so transitions start and end softly. */
    private fun smooth(t: Float): Float {
        val c = t.coerceIn(0f, 1f)
        // For example, t 0.25 gives 0.0625 * 2.5 = 0.15625.
        return c * c * (3f - 2f * c)
    }

    /** AUTO light level 0 (full night) .. 1 (full day) for hour-of-day 0..24. */
    fun light(hour: Float): Float {
        // Wraps any hour into [0, 24). Kotlin's % keeps the sign of the dividend, so -1 becomes -1
        // + 24 = 23.
        val h = ((hour % 24f) + 24f) % 24f
        return when {
            h < 4.5f -> 0f
            // For example, hour 5.75 gives t 0.5, and smooth(0.5) is 0.5.
            h < 7f -> smooth((h - 4.5f) / 2.5f)      // dawn 4:30–7
            h < 17.5f -> 1f                            // day 7–17:30
            h < 20f -> 1f - smooth((h - 17.5f) / 2.5f) // dusk 17:30–20
            else -> 0f                                 // night 20–4:30
        }
    }

    /** Effective 0..1 light level for [mode], AUTO deferring to [hour]. */
    fun light(mode: Mode, hour: Float): Float = when (mode) {
        Mode.AUTO -> light(hour)
        Mode.DAY -> 1f
        Mode.NIGHT -> 0f
    }
}
