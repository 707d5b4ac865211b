package com.quanevan.lxlovo.top.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Settings list item that shows the legal section inside a SettingsCard.
internal class LegalCardItem(
    private val onLegal: () -> Unit,
    private val context: Context,
    private val inAppBrowser: MutableState<Boolean>
) {
    /**
     * The invoke operator lets a list item call this instance like a composable function.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = SettingsCard {
        // The MutableState object is passed rather than its value, so any read of it happens
        // inside LegalContent.
        LegalContent(
            onLegal = onLegal,
            context = context,
            inAppBrowser = inAppBrowser
        ).Content()
    }
}
