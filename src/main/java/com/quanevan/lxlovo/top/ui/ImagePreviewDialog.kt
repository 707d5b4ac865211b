/*
 * Shows one image full-screen in a Dialog. The address goes through absoluteUrl so that
 * site-relative paths load, the picture is fitted on a black backdrop, and a row of two white icon
 * buttons sits over its top edge. Both the close button and a system dismiss call onDismiss, while
 * the download button only calls onDownload.
 */
package com.quanevan.lxlovo.top.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage

/**
 * Full-screen image viewer on black, with close and download buttons; the caller does the
 * download, so this only reports the tap.
 */
@Composable
fun ImagePreviewDialog(imageUrl: String, onDismiss: () -> Unit, onDownload: () -> Unit) {
    // usePlatformDefaultWidth = false lets the dialog span the full screen width instead of the
    // platform's narrower default.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // ContentScale.Fit keeps the whole image visible, letterboxed on black.
            AsyncImage(
                model = absoluteUrl(imageUrl),
                contentDescription = "图片预览",
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize(),
            )
            // A white content colour keeps the icons visible against the black backdrop.
            val buttonColors = IconButtonDefaults.iconButtonColors(contentColor = Color.White)
            // The row comes after the image in the Box, so it is drawn on top; SpaceBetween puts
            // close at the left and download at the right.
            Row(
                Modifier.fillMaxWidth().padding(8.dp).align(Alignment.TopStart),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                IconButton(onClick = onDismiss, colors = buttonColors) {
                    Icon(Icons.Outlined.Close, contentDescription = "关闭")
                }
                IconButton(onClick = onDownload, colors = buttonColors) {
                    Icon(Icons.Outlined.Download, contentDescription = "下载")
                }
            }
        }
    }
}
