package reef.core

/** One-shot tank event at a position, optionally tied to a creature. */
class TankEvent(
    val kind: TankEventKind,
    val x: Float,
    val y: Float,
    val creature: Creature? = null,
)
