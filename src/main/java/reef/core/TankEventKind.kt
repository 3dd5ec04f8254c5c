package reef.core

/**
 * Names only; the shown code gives these kinds no payload or order.
 */
enum class TankEventKind { HEART, SPLASH, GROW, COLLECT, SPECIAL_DROP, ARRIVE_SPECIAL }
