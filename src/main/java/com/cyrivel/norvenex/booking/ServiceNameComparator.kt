/*
 * Sorts services by name with compareValues, which places null before any non-null value.
 */
package com.cyrivel.norvenex.booking

import java.util.Comparator

import kotlin.comparisons.compareValues

class ServiceNameComparator : Comparator<Service> {
    /**
     * Ascending by name.
     */
    override fun compare(
        a: Service,
        b: Service
    ): Int = compareValues(a.name, b.name)
}
