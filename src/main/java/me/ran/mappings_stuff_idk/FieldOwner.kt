package me.ran.mappings_stuff_idk

import org.cadixdev.lorenz.model.InnerClassMapping
import org.cadixdev.lorenz.model.TopLevelClassMapping

/**
 * Holds the class that a Spigot field mapping belongs to in the fixed set, until every class
 * exists and the field can be created with its ProGuard signature.
 */
class FieldOwner {
    var isInner = false

    var innerClassMapping: InnerClassMapping? = null

    lateinit var topLevelClassMapping: TopLevelClassMapping

    fun set(topLevelClassMapping: TopLevelClassMapping): FieldOwner {
        this.topLevelClassMapping = topLevelClassMapping
        return this
    }

    fun set(innerClassMapping: InnerClassMapping, topLevelClassMapping: TopLevelClassMapping): FieldOwner {
        isInner = true
        this.innerClassMapping = innerClassMapping
        return set(topLevelClassMapping)
    }
}
