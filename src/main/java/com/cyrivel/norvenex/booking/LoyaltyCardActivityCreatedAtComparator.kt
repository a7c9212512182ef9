/*
 * Orders loyalty card activities by createdAt; compareValues puts a null createdAt before any
 * non-null value.
 */
package com.cyrivel.norvenex.booking

import java.util.Comparator

import kotlin.comparisons.compareValues

class LoyaltyCardActivityCreatedAtComparator : Comparator<LoyaltyCardActivity> {
    /**
     * Oldest first.
     */
    override fun compare(
        a: LoyaltyCardActivity,
        b: LoyaltyCardActivity
    ): Int = compareValues(a.createdAt, b.createdAt)
}
