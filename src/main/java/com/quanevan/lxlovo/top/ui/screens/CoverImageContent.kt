package com.quanevan.lxlovo.top.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/** 封面图区域 */
@Composable
private fun ColumnScope.CoverImageContent(
    coverPicker: ManagedActivityResultLauncher<String, Uri?>,
    uploadingCover: MutableState<Boolean>,
    coverUrl: MutableState<String>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.Image, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(8.dp))
        // weight(1f) lets the title take all leftover row width, which pushes the buttons to the
        // right edge.
        Text("封面图（可选）", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
        // Disabled during an upload, so a second pick can't start while the first is still
        // uploading.
        TextButton(
            onClick = { coverPicker.launch("image/*") },
            enabled = !uploadingCover.value,
        ) {
            if (uploadingCover.value) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(6.dp))
                Text("上传中")
            } else {
                Icon(Icons.Outlined.Image, null, Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                // A blank URL, empty or whitespace only, counts as no cover, so the label offers
                // to pick; otherwise it offers to replace.
                Text(if (coverUrl.value.isBlank()) "选择封面图" else "更换")
            }
        }
        if (coverUrl.value.isNotBlank()) {
            IconButton(
                onClick = { coverUrl.value = "" },
                enabled = !uploadingCover.value,
            ) {
                Icon(Icons.Outlined.BrokenImage, "清除")
            }
        }
    }
    if (coverUrl.value.isNotBlank()) {
        Spacer(Modifier.height(8.dp))
        // Placeholder and error use the same surfaceVariant painter, so a URL that fails to load
        // shows a plain tinted 150dp block instead of an image.
        AsyncImage(
            model = coverUrl.value,
            contentDescription = "封面",
            contentScale = ContentScale.Crop,
            placeholder = ColorPainter(MaterialTheme.colorScheme.surfaceVariant),
            error = ColorPainter(MaterialTheme.colorScheme.surfaceVariant),
            modifier = Modifier.fillMaxWidth().height(150.dp).clip(RoundedCornerShape(18.dp)),
        )
    }
}
