/*
 * Fills a button's row with a 16 dp spinner while uploadingCover is true, or otherwise with one of
 * two labels picked by coverUrl.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.CoverButtonLabel(
    uploadingCover: MutableState<Boolean>,
    coverUrl: MutableState<String>,
) {
    if (uploadingCover.value) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
    } else {
        // isBlank treats empty and whitespace-only URLs alike, so a URL of only spaces still shows
        // the first label.
        Text(if (coverUrl.value.isBlank()) "添加" else "更换")
    }
}
