package io.github.jan.supabase.auth

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.api.ResolveAccessToken

/**
 * Resolves access tokens for the given client via [resolveAccessToken].
 */
internal class DefaultResolveAccessToken(
    private val supabaseClient: SupabaseClient
) : ResolveAccessToken {
    /**
     * Passes token and fallback through unchanged, adding only the client this instance was built
     * with.
     */
    override suspend fun resolve(token: String?, fallback: Boolean): String? = supabaseClient.resolveAccessToken(token, fallback)
}
