package reef.core

/** Static plant instance data. */
data class Plant(
    val kind: PlantKind,
    val x: Float,                 // world anchor x
    val y: Float,                 // world anchor y
    val height: Float,            // world units
    val phase: Float,
    val color: Int,
)
