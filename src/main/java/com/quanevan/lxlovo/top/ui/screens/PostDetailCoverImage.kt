/*
 * Shows a post's cover image as a full-width, 220 dp tall, cropped lazy list item. Tapping it
 * writes the cover URL into the shared previewImage state, so the caller can show the image in a
 * preview.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.quanevan.lxlovo.top.data.Post

class PostDetailCoverImage(
    private val item: Post,
    private val previewImage: MutableState<String?>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val coverUrl = item.coverUrl
        // Coil loads the URL asynchronously. The placeholder and error painters fill the same 220
        // dp box with the surfaceVariant color, so the list layout stays the same whether loading
        // is in progress, done or failed.
        AsyncImage(
            model = coverUrl,
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .clickable {
                    previewImage.value = item.coverUrl
                },
            placeholder = ColorPainter(MaterialTheme.colorScheme.surfaceVariant),
            error = ColorPainter(MaterialTheme.colorScheme.surfaceVariant),
            contentScale = ContentScale.Crop
        )
    }
}
