/*
 * Declares a contract with one read-only name that implementations provide.
 */
package com.cyrivel.norvenex

interface Platform {
    val name: String
}
