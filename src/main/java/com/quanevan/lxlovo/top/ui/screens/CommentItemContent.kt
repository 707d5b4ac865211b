/*
 * Draws one comment row for a lazy list. The index picks a UserComment, which is shown in a
 * full-width rounded Card. Tapping the card reports that comment, and CommentContent fills the
 * card body.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.quanevan.lxlovo.top.data.UserComment
import com.quanevan.lxlovo.top.ui.BbsRichText
import com.quanevan.lxlovo.top.ui.formatTime

private class CommentItemContent(
    private val items: List<UserComment>,
    private val onPostClick: (UserComment) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list access throws.
        val comment = items[index]
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onPostClick(comment) },
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
            ),
        ) {
            CommentContent(comment)
        }
    }
}

/**
 * The card body: which post was answered, the comment text and when.
 */
@Composable
private fun CommentContent(comment: UserComment) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("回复「${comment.postTitle}」", fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        BbsRichText(comment.content, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(formatTime(comment.createdAt), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
    }
}
