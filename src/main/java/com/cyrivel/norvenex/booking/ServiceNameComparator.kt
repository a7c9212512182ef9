package com.cyrivel.norvenex.booking

import java.util.Comparator

import kotlin.comparisons.compareValues

class ServiceNameComparator<T> : Comparator<T> {
    /**
     * Ascending by name, with null names first. Casting fails for non-Service elements.
     */
    override fun compare(
        a: T,
        b: T
    ): Int = compareValues((a as Service).name, (b as Service).name)
}
