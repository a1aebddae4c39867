package me.ran.mappings_stuff_idk

import org.cadixdev.lorenz.model.InnerClassMapping
import org.cadixdev.lorenz.model.TopLevelClassMapping

/**
 * Holds the class that a Spigot field mapping belongs to in the fixed set, until every class
 * exists and the field can be created with its ProGuard signature.
 */
class SussyBakaImposter {
    var isInner = false

    var innerClassMapping: InnerClassMapping? = null

    lateinit var topLevelClassMapping: TopLevelClassMapping

    fun beImposter(topLevelClassMapping: TopLevelClassMapping): SussyBakaImposter {
        this.topLevelClassMapping = topLevelClassMapping
        return this
    }

    fun beImposter(innerClassMapping: InnerClassMapping, topLevelClassMapping: TopLevelClassMapping): SussyBakaImposter {
        isInner = true
        this.innerClassMapping = innerClassMapping
        return beImposter(topLevelClassMapping)
    }
}
