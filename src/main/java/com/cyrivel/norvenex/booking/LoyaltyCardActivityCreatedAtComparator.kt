package com.cyrivel.norvenex.booking

import java.util.Comparator

import kotlin.comparisons.compareValues

class LoyaltyCardActivityCreatedAtComparator<T> : Comparator<T> {
    /**
     * Oldest first, with null createdAt before any value. Casting fails for other element types.
     */
    override fun compare(
        a: T,
        b: T
    ): Int = compareValues((a as LoyaltyCardActivity).createdAt, (b as LoyaltyCardActivity).createdAt)
}
