/*
 * Shows BrowserScreen in the app theme for the URL taken from the launch intent.
 */
package com.quanevan.lxlovo.top

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.quanevan.lxlovo.top.ui.LxlovoTheme

/**
 * 在应用内用最简浏览器打开传入的地址，地址为空时直接关闭
 */
class UpdateBrowserActivity : ComponentActivity() {

    companion object {
        /**
         * Key of the intent extra that holds the URL.
         */
        const val EXTRA_URL = "extra_url"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val url = intent.getStringExtra(EXTRA_URL) ?: ""
        // A missing, empty or whitespace-only URL ends the activity, and return skips setContent
        // so nothing is drawn.
        if (url.isBlank()) {
            finish()
            return
        }

        setContent {
            LxlovoTheme {
                BrowserScreen(url)
            }
        }
    }
}
