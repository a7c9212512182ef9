/*
 * Saves an edited name and mobile number to the User and Customer rows whose id is the signed-in
 * user's, then reloads the view model's customer profile; any exception goes to onError instead.
 */
package com.cyrivel.norvenex.booking

import com.cyrivel.norvenex.supabase
import io.github.jan.supabase.auth.user.UserInfo
import io.github.jan.supabase.postgrest.from

internal suspend fun updateProfile(
    firstName: String,
    lastName: String,
    mobileNumber: String,
    model: BookingViewModel,
    onSuccess: () -> Unit,
    onError: (String) -> Unit,
    user: UserInfo
) {
    try {

        val updateUser = UserProfileUpdate(firstName, lastName, mobileNumber)
        val updateCustomer = CustomerProfileUpdate(firstName, lastName, mobileNumber)

        // 1. Update User table
        supabase.from("User").update(updateUser) {
            filter { eq("id", user.id) }
        }

        // 2. Update Customer table
        supabase.from("Customer").update(updateCustomer) {
            filter { eq("id", user.id) }
        }

        // 3. Refresh state and notify
        model.fetchCustomerProfile()
        onSuccess()
    } catch (e: Exception) {
        e.printStackTrace()
        // A missing exception message falls back to fixed text, so onError never gets null.
        onError(e.message ?: "Failed to update profile")
    }
}
