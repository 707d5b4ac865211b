/*
 * Builds a Material3 colour scheme from the app's colour resources and wraps the content in it.
 * Only primary, background and surface are set, and every other role keeps the Material default
 * for the chosen mode.
 */
package com.quanevan.lxlovo.top.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.quanevan.lxlovo.top.R

/**
 * Material3 with the app's colours from R.color; the dark scheme follows the system setting.
 */
@Composable
fun LxlovoTheme(content: @Composable () -> Unit) {
    val primary = colorResource(R.color.lxlovo_primary)
    val scheme = if (isSystemInDarkTheme()) {
        val dark = colorResource(R.color.lxlovo_dark_background)
        // The dark scheme uses one resource for both background and surface, while the light
        // scheme reads them separately.
        darkColorScheme(primary = primary, background = dark, surface = dark)
    } else {
        lightColorScheme(
            primary = primary,
            background = colorResource(R.color.lxlovo_background),
            surface = colorResource(R.color.lxlovo_surface),
        )
    }
    MaterialTheme(colorScheme = scheme, content = content)
}
