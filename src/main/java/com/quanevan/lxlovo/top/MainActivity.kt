package com.quanevan.lxlovo.top

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.ui.LxlovoTheme
import com.quanevan.lxlovo.top.util.AppIconManager
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent, reading the stored icon style once each time the activity is
        // created.
        AppIconManager.apply(this, AppPrefs(this).appIconStyle)
        setContent {
            LxlovoTheme {
                val prefs = remember { AppPrefs(this) }
                // Starts false when the splash is disabled, so the gates below never show it.
                val splashVisible = remember { mutableStateOf(prefs.splashEnabled) }
                val appReady = remember { mutableStateOf(false) }
                val minSplashElapsed = remember { mutableStateOf(false) }

                LaunchedEffect(Unit) {
                    if (splashVisible.value) {
                        delay(900)
                        minSplashElapsed.value = true
                    }
                }

                // Hides the splash only after the UI reports ready and the 900 ms minimum has
                // passed; re-runs whenever either flag changes.
                LaunchedEffect(appReady.value, minSplashElapsed.value) {
                    if (appReady.value && minSplashElapsed.value) {
                        splashVisible.value = false
                    }
                }

                // Fallback: dismiss the splash even if the UI never reports ready
                LaunchedEffect(Unit) {
                    delay(6000)
                    minSplashElapsed.value = true
                    appReady.value = true
                }

                Box(modifier = Modifier.fillMaxSize()) {
                    LxlovoApp(
                        onUiReady = { appReady.value = true }
                    )
                    // Drawn after LxlovoApp inside the Box, so the splash covers the app while it
                    // composes underneath and reports ready.
                    AnimatedVisibility(
                        visible = splashVisible.value,
                        exit = fadeOut(animationSpec = tween(260))
                    ) {
                        LxlovoSplashScreen()
                    }
                }
            }
        }
    }
}
