/*
 * A function object that ignores its argument and always returns null.
 */
package com.cyrivel.norvenex.booking

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
