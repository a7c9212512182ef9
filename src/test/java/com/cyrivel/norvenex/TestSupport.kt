/*
 * Gives tests ways to sign in, either directly through the app's client or through the Compose
 * login form, to find a WebView in an activity's view tree, to build WebResourceRequest objects,
 * and to have the payment API settle a checkout session. It also swaps in an in-memory provider
 * named "AndroidKeyStore". TestKeyStore and TestKeyGenerator share one top-level map of keys by
 * alias: the generator writes each new AES key under the alias from its KeyGenParameterSpec, and
 * the key store reads, lists and deletes from that same map. installTestKeyStore must run before
 * the app requests a key store or generator from that provider, and it empties the map so keys
 * from one test do not reach the next.
 */
package com.cyrivel.norvenex

import android.app.Activity
import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import kotlinx.coroutines.runBlocking
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/** Signs in through the app's own client, outside the UI. */
fun signIn(email: String, password: String) = runBlocking {
    // Runs inside runBlocking, so it returns once the client holds the session. A failed sign-in
    // surfaces as an exception.
    supabase.auth.signInWith(Email) {
        this.email = email
        this.password = password
    }
}

/** From the landing screen, logs in through the auth form and waits until the form is left. */
fun loginThroughUi(rule: AndroidComposeTestRule<*, *>, email: String, password: String) {
    // The later submit click is chosen by also requiring a click action, since "Login" text can
    // match more than one node once the form is open.
    rule.onNodeWithText("Login").performClick()
    rule.onNodeWithText("Email").performTextReplacement(email)
    rule.onNodeWithText("Password").performTextReplacement(password)
    rule.onNode(hasText("Login") and hasClickAction()).performClick()
    // Polls for up to 20 000 ms until no "Welcome back" node remains, and throws if the time runs
    // out.
    rule.waitUntil(20_000) { rule.onAllNodesWithText("Welcome back").fetchSemanticsNodes().isEmpty() }
}

/** The activity's web view (the checkout page), or null. */
fun Activity.findWebView(v: View = window.decorView): WebView? =
    v as? WebView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { findWebView(it) }

/** A GET request for [url], as the web view hands it to its client. */
fun webRequest(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    // Only the URL and the main-frame flag vary. The method is always GET, with no headers, no
    // redirect and no gesture.
    override fun getUrl() = Uri.parse(url); override fun isForMainFrame() = mainFrame; override fun isRedirect() = false
    override fun hasGesture() = false; override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
}

/** The test's own call to the payment stand-in: settles a checkout session as paid, failed or expired. */
fun settleCheckout(sessionId: String, status: String) {
    // The session id is appended to the path as given, without encoding.
    val connection = URI("${AppConfig.paymentApiUrl}/test/checkout_sessions/$sessionId/settle").toURL()
        .openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/json")
    // use closes the stream after writing. status is put into the JSON as-is, so it must contain
    // no quotes.
    connection.outputStream.use { it.write("""{"status":"$status"}""".toByteArray()) }
    // Reading responseCode completes the request. check throws IllegalStateException carrying the
    // code for any status outside 2xx.
    check(connection.responseCode in 200..299) { "settle failed: ${connection.responseCode}" }
}

/** Robolectric has no Android Keystore: an in-memory provider under that name holds the app's keys for a test. */
fun installTestKeyStore() {
    // Drops keys made in a previous test, because the map outlives each test.
    testKeys.clear()
    // Security.addProvider does nothing when a provider with the same name is already installed,
    // so the old one is removed first.
    Security.removeProvider("AndroidKeyStore")
    Security.addProvider(object : Provider("AndroidKeyStore", "1", "in-memory keystore for tests") {
        init {
            // Registers these class names so that KeyStore.getInstance("AndroidKeyStore") and
            // KeyGenerator.getInstance("AES", "AndroidKeyStore") construct the classes below by
            // reflection.
            put("KeyStore.AndroidKeyStore", TestKeyStore::class.java.name)
            put("KeyGenerator.AES", TestKeyGenerator::class.java.name)
        }
    })
}

/**
 * Process-wide and shared by TestKeyStore and TestKeyGenerator, so a key generated by one is
 * visible to the other until installTestKeyStore clears the map.
 */
private val testKeys = mutableMapOf<String, Key>()

/**
 * Holds only secret-key entries by alias. Passwords are ignored, certificate lookups report
 * nothing, and load and store do nothing, so a load(null) call succeeds.
 */
class TestKeyStore : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?) = testKeys[alias]
    override fun engineContainsAlias(alias: String) = alias in testKeys
    override fun engineIsKeyEntry(alias: String) = alias in testKeys
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(testKeys.keys)
    override fun engineSize() = testKeys.size
    override fun engineDeleteEntry(alias: String) { testKeys.remove(alias) }
    // Ignores the password and the chain, and replaces any key already stored under the alias.
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) { testKeys[alias] = key }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
}

/** Makes an AES key and keeps it under the alias its KeyGenParameterSpec names, as the Android Keystore does. */
class TestKeyGenerator : KeyGeneratorSpi() {
    /**
     * Set only by the spec-taking engineInit. The other two init forms throw, so callers must pass
     * a KeyGenParameterSpec.
     */
    private var alias = ""
    /**
     * Any spec that is not a KeyGenParameterSpec fails the cast with ClassCastException.
     */
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
    /**
     * addProvider appends at the lowest preference, so the unqualified getInstance resolves to an
     * AES generator installed earlier. The 256-bit key overwrites any earlier key under the same
     * alias.
     */
    override fun engineGenerateKey(): SecretKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also { testKeys[alias] = it }
}
