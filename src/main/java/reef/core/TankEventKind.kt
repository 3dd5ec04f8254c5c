package reef.core

/** What a [TankEvent] reports. */
enum class TankEventKind { HEART, SPLASH, GROW, COLLECT, SPECIAL_DROP, ARRIVE_SPECIAL }
