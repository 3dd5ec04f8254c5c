/*
 * Enumerates the four seabed landmark kinds a Prop can take.
 */
package reef.core

enum class PropKind { ARCH, SHIP, CORAL_TOWER, CHEST }
