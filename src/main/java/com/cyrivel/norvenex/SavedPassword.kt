package com.cyrivel.norvenex

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

// Remember-me passwords are kept in Settings encrypted with an AES key that stays in the Android
// Keystore. The stored text is the 12-byte IV followed by the ciphertext, in Base64.
private const val SAVED_PASSWORD_KEY_ALIAS = "norvenex_saved_passwords"
private const val SAVED_PASSWORD_TRANSFORMATION = "AES/GCM/NoPadding"

private fun savedPasswordKey(): SecretKey {
    val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (keyStore.getKey(SAVED_PASSWORD_KEY_ALIAS, null) as? SecretKey)?.let { return it }
    val spec = KeyGenParameterSpec.Builder(
        SAVED_PASSWORD_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
    )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build()
    return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore").apply { init(spec) }.generateKey()
}

fun encryptSavedPassword(password: String): String {
    val cipher = Cipher.getInstance(SAVED_PASSWORD_TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, savedPasswordKey()) }
    return Base64.encodeToString(cipher.iv + cipher.doFinal(password.encodeToByteArray()), Base64.NO_WRAP)
}

/** Null when [stored] was not written by [encryptSavedPassword] with this device's key. */
fun decryptSavedPassword(stored: String): String? = runCatching {
    val bytes = Base64.decode(stored, Base64.NO_WRAP)
    val cipher = Cipher.getInstance(SAVED_PASSWORD_TRANSFORMATION)
    cipher.init(Cipher.DECRYPT_MODE, savedPasswordKey(), GCMParameterSpec(128, bytes, 0, 12))
    cipher.doFinal(bytes, 12, bytes.size - 12).decodeToString()
}.getOrNull()
