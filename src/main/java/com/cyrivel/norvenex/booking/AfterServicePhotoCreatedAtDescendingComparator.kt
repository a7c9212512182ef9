package com.cyrivel.norvenex.booking

import java.util.Comparator

import kotlin.comparisons.compareValues

class AfterServicePhotoCreatedAtDescendingComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped to sort newest first, with null createdAt last. Other element types
     * throw ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as AfterServicePhoto).createdAt, (a as AfterServicePhoto).createdAt)
}
