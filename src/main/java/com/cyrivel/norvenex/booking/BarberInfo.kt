/*
 * Serializable value holding a first name and last name, both required.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

@Serializable
data class BarberInfo(val firstName: String, val lastName: String)
