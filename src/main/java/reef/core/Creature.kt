package reef.core

/**
 * A single creature: body size, personality traits, motion state and naming.
 */
class Creature(
    val id: Int,
    val type: CreatureType,
    var width: Float,
    var height: Float,
    val speedFactor: Float,
    val bold: Float,
    val greed: Float,
    val phase: Float,         // animation phase
) {
    var x = 0f
    var y = 0f
    var vx = 0f
    var vy = 0f
    var angle = 0f
    var facing = 1
    var facingSmooth = 1f
    var targetX = 0f
    var targetY = 0f
    var pause = 0f
    var time = 0f
    var satiety = Satiety.START
    var satietyBase = Satiety.START
    var satietyStamp = 0L
    var scare = 0f
    var burst = 0f
    var held = false
    var happy = 0f
    var born = 0L

    /**
     * Growth multiplier applied to the baseline size ([baseWidth]/[baseHeight]),
     * kept between 1 and [MAX_GROW].
     */
    var grow = 1f
    /**
     * Captures the constructor size before any growth. Later growth scales from this, not from the
     * current width.
     */
    var baseWidth = width
    var baseHeight = height
    var effort = 0f
    var name = ""

    /** Display name — falls back to a species default when unset. */
    val displayName: String
        get() = name.ifBlank { defaultName(type) }

    /** Sets [grow] (clamped to 1..[MAX_GROW]) and rescales width/height to match. */
    fun applyGrow(g: Float) {
        // Values below 1 clamp to 1, so size never drops under baseline. For example, base 40 with
        // g 2.5 gives 1.9 and a width of 76.
        val coerced = g.coerceIn(1f, MAX_GROW)
        grow = coerced
        width = baseWidth * coerced
        height = baseHeight * coerced
    }

    companion object {
        const val MAX_GROW = 1.9f
        const val GROW_STEP = 0.20f

        /**
         * The when is exhaustive, so adding a CreatureType fails to compile until it gets a name
         * here.
         */
        fun defaultName(type: CreatureType): String = when (type) {
            CreatureType.FISH -> "無名魚"
            CreatureType.JELLY -> "無名水母"
            CreatureType.OCTOPUS -> "無名章魚"
            CreatureType.CRAB -> "無名螃蟹"
            CreatureType.SHELL -> "無名貝殼"
            CreatureType.TURTLE -> "無名海龜"
            CreatureType.SEAHORSE -> "無名海馬"
            CreatureType.WHALE -> "無名鯨魚"
            CreatureType.PUFFER -> "無名河豚"
            CreatureType.STARFISH -> "無名海星"
            CreatureType.URCHIN -> "無名海膽"
            CreatureType.OTHER -> "無名生物"
        }
    }
}
