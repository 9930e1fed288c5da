/*
 * Hosts a checkout page in a WebView and turns its navigation into an activity result for the
 * caller. createIntent puts the URL in EXTRA_URL, and onCreate reads it back, configures the
 * WebView and loads the page. The WebViewClient checks each navigation request with isSuccessUrl,
 * isCancelUrl and isReturnUrl, and each match finishes with a result. The back button and toolbar
 * navigation also finish as cancelled, and onDestroy releases the WebView.
 */
package com.weltevia.companion

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import com.weltevia.companion.databinding.ActivityCheckoutBinding

/**
 * Embedded WebView for checkout.
 *
 * Loads the checkout URL passed in the intent.
 * Detects success/cancel redirects and returns the result to the caller.
 */
class CheckoutActivity : ComponentActivity() {

    /**
     * Assigned at the top of onCreate, before any early finish, because onDestroy reads it on
     * every path.
     */
    private lateinit var binding: ActivityCheckoutBinding

    companion object {
        const val EXTRA_URL = "checkout_url"

        fun createIntent(context: Context, url: String): Intent {
            return Intent(context, CheckoutActivity::class.java).apply {
                putExtra(EXTRA_URL, url)
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCheckoutBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Back steps through the WebView history first and cancels checkout only when there is no
        // earlier page.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (binding.webviewCheckout.canGoBack()) {
                    binding.webviewCheckout.goBack()
                } else {
                    setResult(RESULT_CANCELED)
                    finish()
                }
            }
        })

        binding.toolbar.setNavigationOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        // A missing or blank extra ends the activity before any page loads, so the caller receives
        // RESULT_CANCELED.
        val url = intent.getStringExtra(EXTRA_URL)
        if (url.isNullOrBlank()) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }

        // Configure WebView
        binding.webviewCheckout.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
        }

        binding.webviewCheckout.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val requestUrl = request.url.toString()

                // Intercept success redirect
                if (isSuccessUrl(requestUrl)) {
                    // Returning true stops the WebView from loading the redirect, and the activity
                    // closes with the result instead.
                    setResult(RESULT_OK)
                    finish()
                    return true
                }

                // Intercept cancel redirect
                if (isCancelUrl(requestUrl)) {
                    setResult(RESULT_CANCELED)
                    finish()
                    return true
                }

                // Return URL redirect: match the base URL only.
                if (isReturnUrl(requestUrl)) {
                    setResult(RESULT_OK)
                    finish()
                    return true
                }

                // Any URL whose text does not begin with http, such as a mailto: link, goes to the
                // system through ACTION_VIEW; returning false lets http and https pages load in
                // place.
                if (!requestUrl.startsWith("http")) {
                    // Non-HTTP schemes — open externally
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl)))
                    return true
                }

                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                binding.progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                binding.progressBar.visibility = View.GONE
            }
        }

        binding.webviewCheckout.webChromeClient = WebChromeClient()
        binding.webviewCheckout.loadUrl(url)
    }

    override fun onDestroy() {
        binding.webviewCheckout.destroy()
        super.onDestroy()
    }

    private fun isSuccessUrl(url: String): Boolean =
        isShopPath(url, "/checkout/success")

    private fun isCancelUrl(url: String): Boolean =
        isShopPath(url, "/checkout/cancel")

    private fun isShopPath(url: String, pathPrefix: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme != "https" && scheme != "http") return false
        val host = uri.host?.lowercase() ?: return false
        if (host != "shop.example" && !host.endsWith(".shop.example")) return false
        val path = uri.path ?: return false
        return path.startsWith(pathPrefix)
    }

    private fun isReturnUrl(url: String): Boolean =
        url.matches(Regex("^https://shop\\.example/?$"))
}
