/*
 * Signs out through Supabase auth and runs onLogout only after sign-out succeeds; failures from
 * either step are printed rather than thrown.
 */
package com.cyrivel.norvenex.booking

import com.cyrivel.norvenex.supabase
import io.github.jan.supabase.auth.auth

suspend fun logOut(onLogout: () -> Unit) {
    try {
        supabase.auth.signOut()
    } catch (e: Exception) {
        e.printStackTrace()
        return
    }
    try {
        onLogout()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
