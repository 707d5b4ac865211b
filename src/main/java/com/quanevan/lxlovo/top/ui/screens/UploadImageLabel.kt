/*
 * Shows a small spinner while uploadingImage is true, otherwise the label text, as a RowScope
 * extension meant for a row such as a button's content.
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
internal fun RowScope.UploadImageLabel(uploadingImage: MutableState<Boolean>) {
    if (uploadingImage.value) {
        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
    } else {
        Text("上传正文图片")
    }
}
