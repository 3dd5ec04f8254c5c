/*
 * Holds a food pellet's position, drift, age and landing state.
 */
package reef.core

class Food(
    var x: Float,
    var y: Float,
    val drift: Float,
    val special: Boolean = false,
) {
    var age = 0f
    var landed = false
    var landedAge = 0f
}
