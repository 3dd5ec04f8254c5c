/*
 * Enumerates the five plant shapes a Plant's kind can take.
 */
package reef.core

enum class PlantKind { SEAWEED, CORAL_FAN, TUBE, KELP, GLOW_CORAL }
