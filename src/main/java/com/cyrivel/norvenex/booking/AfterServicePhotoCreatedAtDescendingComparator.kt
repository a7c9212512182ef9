package com.cyrivel.norvenex.booking

import java.util.Comparator

import kotlin.comparisons.compareValues

class AfterServicePhotoCreatedAtDescendingComparator : Comparator<AfterServicePhoto> {
    /**
     * Arguments are swapped to sort newest first.
     */
    override fun compare(a: AfterServicePhoto, b: AfterServicePhoto): Int = compareValues(b.createdAt, a.createdAt)
}
