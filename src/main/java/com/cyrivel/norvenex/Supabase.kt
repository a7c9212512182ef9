/*
 * Reads settings from a classpath properties resource and builds the one shared Supabase client
 * from its URL and key, with Auth, Postgrest and Storage installed.
 */
package com.cyrivel.norvenex

import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.storage.Storage
import java.util.Properties

/**
 * The app's settings, read from norvenex.properties, which ships with the main code.
 */
object AppConfig {
    private val properties = Properties().apply {
        // If the resource is absent, the properties stay empty. Each getProperty below then
        // returns null, which a non-null String field rejects with an exception when AppConfig is
        // first used.
        AppConfig::class.java.getResourceAsStream("/norvenex.properties")?.use { load(it) }
    }

    val supabaseUrl: String = properties.getProperty("supabase.url")
    val supabaseKey: String = properties.getProperty("supabase.key")
    val reviewsApiUrl: String = properties.getProperty("reviews.api.url")
    val paymentApiUrl: String = properties.getProperty("payment.api.url")
    val paymentSecretKey: String = properties.getProperty("payment.secret.key")
}

val supabase = createSupabaseClient(AppConfig.supabaseUrl, AppConfig.supabaseKey) {
    install(Auth) {
        sessionManager = MemorySessionManager()
    }
    install(Postgrest)
    install(Storage)
}
