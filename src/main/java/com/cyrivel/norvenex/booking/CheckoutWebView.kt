/*
 * Shows a payment checkout page in a Compose screen through a WebView and turns what the page does
 * into at most one of four outcome callbacks. Outcomes come from URLs seen while navigating
 * (shouldOverrideUrlLoading, doUpdateVisitedHistory, onPageFinished), from console markers printed
 * by a script injected after each page load, and from errors loading the main page. The factory
 * wraps the four callbacks around one shared flag, so the first outcome detected wins and later
 * matches do nothing. The factory builds the WebView and loads the URL once; update loads again
 * only when the passed URL differs from the WebView's current one.
 */
package com.cyrivel.norvenex.booking

import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The factory shadows these callbacks with guarded versions. Because the flag lives in the factory
 * closure, a new URL loaded later through update reuses the same flag, so once an outcome has been
 * reported, nothing further is reported.
 */
@Composable
fun CheckoutWebView(
    url: String,
    modifier: Modifier,
    onSuccess: () -> Unit,
    onCancel: () -> Unit,
    onFailed: () -> Unit,
    onExpired: () -> Unit
) {
    // AndroidView calls factory once to create the view and calls update on later recompositions.
    AndroidView(
        factory = { context ->
            // Each checkout reports one outcome, whichever callback sees its result page first
            var outcomeReported = false
            fun once(outcome: () -> Unit): () -> Unit = { if (!outcomeReported) { outcomeReported = true; outcome() } }
            val onSuccess = once(onSuccess)
            val onCancel = once(onCancel)
            val onFailed = once(onFailed)
            val onExpired = once(onExpired)
            WebView(context).apply {
                // The WebView fills its parent, so the passed modifier decides its size.
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                
                // Enable JavaScript, DOM storage, viewport scaling and multiple windows
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                settings.setSupportMultipleWindows(true)

                // Keep Safe Browsing on and block insecure content on the payment page
                settings.setSafeBrowsingEnabled(true)
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

                // Log console output and react to status markers posted by the injected script
                webChromeClient = object : WebChromeClient() {
                    // A marker counts only when it is the whole message. Returning true skips the
                    // default console handling for it. Every message, marker or not, is printed
                    // first.
                    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                        println("🖥 WEBVIEW CONSOLE: ${consoleMessage?.message()} -- From line ${consoleMessage?.lineNumber()} of ${consoleMessage?.sourceId()}")
                        // A null message becomes "" here, which matches neither marker and falls
                        // through to super.
                        val message = consoleMessage?.message() ?: ""
                        if (message == "NORVENEX_EXPIRED") {
                            onExpired()
                            return true
                        } else if (message == "NORVENEX_FAILED") {
                            onFailed()
                            return true
                        }
                        return super.onConsoleMessage(consoleMessage)
                    }
                }

                // Intercept redirect to catch custom scheme / success triggers
                webViewClient = object : WebViewClient() {
                    // Returning true cancels the navigation, so a matched result page never loads;
                    // false lets the WebView load it. The first tier checks payment= flags
                    // case-sensitively in the order success, cancel, failed, expired, and the
                    // first match wins. A URL on these pages with no such flag falls through to
                    // the lowercase checks below.
                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                        // With no request URL, the WebView handles the navigation itself.
                        val urlStr = request?.url?.toString() ?: return false
                        println("🔗 WEBVIEW NAVIGATING TO: $urlStr")
                        
                        if (request.url.path?.contains("myAppointments") == true || urlStr.startsWith("norvenex://")) {
                            when {
                                // These are substring tests, so payment=successful also counts as
                                // success.
                                urlStr.contains("payment=success") || urlStr.startsWith("norvenex://payment-success") -> {
                                    onSuccess()
                                    return true
                                }
                                urlStr.contains("payment=cancel") || urlStr.startsWith("norvenex://payment-cancel") -> {
                                    onCancel()
                                    return true
                                }
                                urlStr.contains("payment=failed") || urlStr.contains("payment=failure") || urlStr.startsWith("norvenex://payment-failed") -> {
                                    onFailed()
                                    return true
                                }
                                urlStr.contains("payment=expired") || urlStr.startsWith("norvenex://payment-expired") -> {
                                    onExpired()
                                    return true
                                }
                            }
                        }
                        
                        // Detect expiration or failures in alternate destinations or domains
                        val lowerUrl = urlStr.lowercase()
                        if (lowerUrl.contains("payment_status=expired")) {
                            onExpired()
                            return true
                        }
                        if (lowerUrl.contains("payment_status=failed")) {
                            onFailed()
                            return true
                        }
                        // A cancel status is acted on only when the URL is not the hosted checkout
                        // page named in this condition; on that page navigation carries on.
                        if (lowerUrl.contains("payment_status=cancel") && !lowerUrl.contains("paymongo.com/checkout")) {
                            onCancel()
                            return true
                        }
                        
                        // No marker matched, so the WebView loads the URL normally.
                        return false
                    }

                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        super.onPageStarted(view, url, favicon)
                        println("🌐 WEBVIEW START: $url")
                    }

                    // Reports outcomes for URLs that enter history without going through
                    // shouldOverrideUrlLoading, such as the first loadUrl. It cannot cancel
                    // anything; it only calls the callbacks.
                    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                        super.doUpdateVisitedHistory(view, url, isReload)
                        println("🕰 WEBVIEW HISTORY UPDATE: $url")
                        // With a null URL, only the log line above runs.
                        url ?: return
                        
                        val lowerUrl = url.lowercase()
                        
                        // If we are redirected to the catch-all deep link destination page
                        if (url.contains("myAppointments") || url.startsWith("norvenex://")) {
                            when {
                                url.contains("payment=success") || url.startsWith("norvenex://payment-success") -> {
                                    onSuccess()
                                }
                                url.contains("payment=cancel") || url.startsWith("norvenex://payment-cancel") -> {
                                    onCancel()
                                }
                                url.contains("payment=failed") || url.contains("payment=failure") || url.startsWith("norvenex://payment-failed") -> {
                                    onFailed()
                                }
                                url.contains("payment=expired") || url.startsWith("norvenex://payment-expired") -> {
                                    onExpired()
                                }
                            }
                        } else if (lowerUrl.contains("payment_status=expired")) {
                            onExpired()
                        } else if (lowerUrl.contains("payment_status=failed")) {
                            onFailed()
                        }
                    }

                    // Runs after each main page load. It injects a fresh watcher and then
                    // classifies the URL again. The same outcome may already have come from the
                    // history hook; the once guard drops the repeat.
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        println("🏁 WEBVIEW FINISHED: $url")
                        
                        // Inject a script that watches the page text for expired / failed status messages
                        val jsCode = """
                            (function() {
                                var intervalId = null;
                                var checkText = function() {
                                    var rawText = document.body ? document.body.innerText.toLowerCase() : '';
                                    var text = rawText.replace(/\s+/g, ' '); // Normalize whitespace and newlines
                                    
                                    if (text.includes('has expired status') || text.includes('source_expired') || text.includes('status is expired')) {
                                        console.log('NORVENEX_EXPIRED');
                                        if (intervalId) clearInterval(intervalId);
                                        return true;
                                    } else if (text.includes('has failed status') || text.includes('source_failed') || text.includes('status is failed')) {
                                        console.log('NORVENEX_FAILED');
                                        if (intervalId) clearInterval(intervalId);
                                        return true;
                                    }
                                    return false;
                                };
                                if (!checkText()) {
                                    intervalId = setInterval(checkText, 1000);
                                }
                            })();
                        """.trimIndent()
                        // The script returns nothing, so no result callback is passed.
                        view?.evaluateJavascript(jsCode, null)
                        
                        // A null URL stops here, after the script has already been injected.
                        url ?: return
                        // Only the first-tier checks run here; payment_status values are not
                        // checked in this hook.
                        if (url.contains("myAppointments") || url.startsWith("norvenex://")) {
                            when {
                                url.contains("payment=success") || url.startsWith("norvenex://payment-success") -> {
                                    onSuccess()
                                }
                                url.contains("payment=cancel") || url.startsWith("norvenex://payment-cancel") -> {
                                    onCancel()
                                }
                                url.contains("payment=failed") || url.contains("payment=failure") || url.startsWith("norvenex://payment-failed") -> {
                                    onFailed()
                                }
                                url.contains("payment=expired") || url.startsWith("norvenex://payment-expired") -> {
                                    onExpired()
                                }
                            }
                        }
                    }

                    // Errors on subresources such as images or scripts are only logged; they leave
                    // the checkout running.
                    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                        println("❌ WEBVIEW ERROR: ${error?.description}")
                        // Only a failed load of the page itself is reported as a failed payment
                        if (request?.isForMainFrame == true) onFailed()
                    }
                }
                // First load. Later URL changes come in through update, not through the factory.
                loadUrl(url)
            }
        },
        modifier = modifier,
        update = {
            // Reload when the URL changes
            if (it.url != url) {
                // Skips loading again when recomposition passes the URL the WebView is already
                // showing.
                it.loadUrl(url)
            }
        }
    )
}
