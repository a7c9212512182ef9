/*
 * Serializable value carrying a first name, last name and mobile number together.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

@Serializable
data class UserProfileUpdate(
    val firstName: String,
    val lastName: String,
    val mobileNumber: String
)
