/*
 * Predicate that is true once a name tag's ttl has fallen to zero or below.
 */
package com.renlano.tv

internal object ExpiredNameTag : (ReefGame.NameTag) -> Boolean {
    override fun invoke(it: ReefGame.NameTag) = it.ttl <= 0f
}
