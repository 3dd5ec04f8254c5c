/*
 * The two modes Hand.toggleMode flips between: feeding and shooing.
 */
package reef.core

enum class HandMode { FEED, SHOO }
