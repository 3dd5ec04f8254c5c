/*
 * Lists creature species; isStatic picks shell, starfish and urchin, while isFishClass picks fish,
 * puffer and whale.
 */
package reef.core

enum class CreatureType {
    FISH, JELLY, OCTOPUS, CRAB, SHELL, OTHER,
    TURTLE, SEAHORSE, WHALE, PUFFER, STARFISH, URCHIN,
    ;

    /** Barely-moving benthic forms. */
    fun isStatic(): Boolean = this == SHELL || this == STARFISH || this == URCHIN

    /** Fish-like body plans. */
    fun isFishClass(): Boolean = this == FISH || this == PUFFER || this == WHALE
}
