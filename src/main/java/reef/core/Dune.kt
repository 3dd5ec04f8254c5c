package reef.core

/** Layered sand dunes. */
data class Dune(
    val layer: Int,
    val baseY: Float,
    val amplitude: Float,
    val frequency: Float,
    val phase: Float,
    val color: Int,
)
