/*
 * Predicate that is true for name tags bound to this exact creature instance, compared by
 * identity.
 */
package com.renlano.tv

import reef.core.Creature

internal class NameTagMatchesCreature(private val creature: Creature) : (ReefGame.NameTag) -> Boolean {
    override fun invoke(it: ReefGame.NameTag) = it.creature === creature
}
