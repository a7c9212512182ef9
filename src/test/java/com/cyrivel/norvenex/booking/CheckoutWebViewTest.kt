/*
 * Renders CheckoutWebView by itself in the activity, with callbacks that record each outcome in
 * outcomes. It then calls its WebViewClient hooks directly on the UI thread to see which events
 * produce an outcome. A subresource error, a link click and a history update to a page whose path
 * merely contains "failed", "cancel" or "expired" must record nothing. A result URL reported by
 * both a history update and a page finish records "success" only once. A main-frame error on the
 * checkout URL records "failed".
 */
package com.cyrivel.norvenex.booking

import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyrivel.norvenex.MainActivity
import com.cyrivel.norvenex.findWebView
import com.cyrivel.norvenex.webRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The checkout page's settings, and which of its navigations and errors end a checkout. */
@RunWith(AndroidJUnit4::class)
class CheckoutWebViewTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val outcomes = mutableListOf<String>()

    /** A new checkout page for session [id]. */
    private fun checkout(id: String): WebView {
        // Each page starts with an empty list, so assertions see only that page's outcomes.
        outcomes.clear()
        rule.runOnUiThread {
            rule.activity.setContent {
                // key(id) makes Compose drop the previous page and build a new WebView when the id
                // changes.
                key(id) {
                    CheckoutWebView("http://127.0.0.1/checkout/$id", Modifier, { outcomes += "success" }, { outcomes += "cancel" },
                        { outcomes += "failed" }, { outcomes += "expired" })
                }
            }
        }
        rule.waitForIdle()
        // After idling, the WebView is in the view tree, so findWebView can return it.
        return rule.activity.findWebView()!!
    }

    @Test
    fun onlyThePaymentResultEndsTheCheckoutAndOnlyOnce() {
        val view = checkout("cs_1")
        // Mixed content is never allowed on the checkout page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.settings.mixedContentMode)
        val client = view.webViewClient
        rule.runOnUiThread {
            // A failed subresource load, with mainFrame false, must not end the checkout.
            client.onReceivedError(view, webRequest("http://127.0.0.1/checkout/logo.png", mainFrame = false), null)
            // Returning false lets the WebView load the link itself without recording an outcome.
            assertFalse(client.shouldOverrideUrlLoading(view, webRequest("https://help.example/how-to-cancel-a-failed-order", mainFrame = true)))
            client.doUpdateVisitedHistory(view, "https://help.example/expired-vouchers", false)
            val result = "https://shop.example/myAppointments?payment=success"
            // The same result URL arrives twice, from the history update and from the page finish,
            // yet outcomes gets one entry.
            client.doUpdateVisitedHistory(view, result, false)
            client.onPageFinished(view, result)
        }
        assertEquals(listOf("success"), outcomes)

        val failing = checkout("cs_2")
        rule.runOnUiThread { failing.webViewClient.onReceivedError(failing, webRequest("http://127.0.0.1/checkout/cs_2", mainFrame = true), null) }
        assertEquals(listOf("failed"), outcomes)
    }
}
