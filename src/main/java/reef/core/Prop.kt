package reef.core

/** A seabed landmark. */
data class Prop(
    val kind: PropKind,
    val x: Float,     // world anchor x
    val y: Float,
    val size: Float,  // world units
    val color: Int,
)
