/*
 * Serializable required name and mobile-number fields, without id, codes or loyalty points.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

@Serializable
data class CustomerProfileUpdate(
    val firstName: String,
    val lastName: String,
    val mobileNumber: String
)
