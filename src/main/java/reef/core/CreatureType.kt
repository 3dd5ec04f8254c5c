package reef.core

enum class CreatureType {
    FISH, JELLY, OCTOPUS, CRAB, SHELL, OTHER,
    TURTLE, SEAHORSE, WHALE, PUFFER, STARFISH, URCHIN,
    ;

    /** Barely-moving benthic forms. */
    val isStatic: Boolean get() = this == SHELL || this == STARFISH || this == URCHIN

    /** Fish-like body plans. */
    val isFishClass: Boolean get() = this == FISH || this == PUFFER || this == WHALE
}
