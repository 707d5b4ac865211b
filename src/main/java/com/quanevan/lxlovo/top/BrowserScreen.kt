/*
 * Shows a web page inside the app with a top bar and a load-progress bar, all driven by Compose
 * state that the WebView's callbacks write. The WebView is created once and kept across
 * recompositions; its view client, chrome client and download listener feed the title, the current
 * address and the progress back into that state. Links that are not http or https, and any
 * downloads, are passed to openUrl instead. The same back action serves the system back gesture
 * and the toolbar arrow, and the WebView is destroyed when the screen leaves composition.
 */
package com.quanevan.lxlovo.top

import android.app.Activity
import android.graphics.Bitmap
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.viewinterop.AndroidView
import com.quanevan.lxlovo.top.util.openUrl

/**
 * The in-app browser of UpdateBrowserActivity: one WebView with back, refresh and "open in the
 * browser". Back walks the page history first and closes the screen when there is none.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrowserScreen(url: String) {
    val context = LocalContext.current
    // Stays empty until onReceivedTitle fires; while it is blank the bar shows the in_app_browser
    // string instead.
    var title by remember { mutableStateOf("") }
    // Starts as the requested address and is updated on each page start; it is only read when
    // webView.url is null.
    var currentUrl by remember { mutableStateOf(url) }
    // Load progress in percent, 0 to 100, as reported by onProgressChanged.
    var progress by remember { mutableIntStateOf(0) }
    // remember has no key, so a later change to the url parameter neither rebuilds the WebView nor
    // loads the new address.
    val webView = remember {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                /** Web pages stay here; other schemes (mail, market, intent) go to the apps that own them. */
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // A URL with no scheme gives an empty string, which is neither http nor https,
                    // so it is handed to openUrl.
                    val scheme = request.url.scheme.orEmpty()
                    // Returning false lets the WebView load the page itself.
                    if (scheme == "http" || scheme == "https") return false
                    openUrl(context, request.url.toString(), false)
                    // Returning true stops the WebView from loading the URL, since openUrl has
                    // already dispatched it.
                    return true
                }

                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    currentUrl = url
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    progress = newProgress
                }

                override fun onReceivedTitle(view: WebView, newTitle: String?) {
                    title = newTitle.orEmpty()
                }
            }
            // A WebView cannot save files itself, so package downloads go to the system browser.
            setDownloadListener { downloadUrl, _, _, _, _ -> openUrl(context, downloadUrl, false) }
            // Called once, inside remember, so the first page load starts when the WebView is
            // created and not on each recomposition.
            loadUrl(url)
        }
    }
    DisposableEffect(webView) {
        // Keyed on the WebView, so destroy runs once, when the screen leaves composition.
        onDispose { webView.destroy() }
    }
    // Shared by BackHandler and the toolbar arrow, so both follow the same history-first rule.
    val goBack: () -> Unit = {
        if (webView.canGoBack()) webView.goBack() else (context as? Activity)?.finish()
    }
    BackHandler(onBack = goBack)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(title.ifBlank { stringResource(R.string.in_app_browser) }, maxLines = 1, overflow = TextOverflow.Ellipsis)
                },
                navigationIcon = {
                    IconButton(onClick = goBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
                actions = {
                    IconButton(onClick = { webView.reload() }) {
                        Icon(Icons.Filled.Refresh, contentDescription = stringResource(R.string.refresh))
                    }
                    IconButton(onClick = { openUrl(context, webView.url ?: currentUrl, false) }) {
                        Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = stringResource(R.string.open_in_browser))
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The bar is hidden at 0 and at 100, so it disappears when loading completes.
            if (progress in 1..99) {
                // Maps percent to the 0–1 fraction the indicator expects: 45 becomes 0.45.
                LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth())
            }
            // The factory hands back the remembered instance, so recomposition reattaches the same
            // WebView instead of creating a new one.
            AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize())
        }
    }
}
