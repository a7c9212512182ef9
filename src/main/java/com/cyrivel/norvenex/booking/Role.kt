/*
 * Defines four serializable roles, which serialization writes and reads by constant name.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

@Serializable
enum class Role {
    CUSTOMER,
    OWNER,
    BARBER,
    RECEPTIONIST
}
