/*
 * Holds one barber record for kotlinx.serialization; fields left out of the input default to empty
 * strings, with status defaulting to "Active".
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

@Serializable
data class Barber(
    val id: String,
    val barberCode: String = "",
    val firstName: String,
    val lastName: String,
    val mobileNumber: String = "",
    val email: String = "",
    val userId: String = "",
    val imageUrl: String? = null,
    val status: String = "Active"
) {
    /**
     * Computed on each read and not serialized, since it has no backing field; "Ana" and "Diaz"
     * give "Ana Diaz".
     */
    val name: String get() = "$firstName $lastName"

}
