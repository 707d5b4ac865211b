/*
 * Renders a post's HTML body as a lazy list item. When contentHtml is blank, a single paragraph
 * built from the excerpt is rendered instead. Image taps write the tapped URL into the shared
 * previewImage state, which the caller can read to open a preview, and link taps are passed to
 * openUrl.
 */
package com.quanevan.lxlovo.top.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.data.Post
import com.quanevan.lxlovo.top.ui.HtmlContent
import com.quanevan.lxlovo.top.util.openUrl

class PostDetailContentItem(
    private val item: Post,
    private val context: Context,
    private val prefs: AppPrefs,
    private val previewImage: MutableState<String?>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Whitespace-only content also counts as blank, so it falls back to the excerpt too.
        val html = item.contentHtml.ifBlank {
            "<p>${item.excerpt}</p>"
        }

        val onImageClick: (String) -> Unit = { previewImage.value = it }
        // prefs.useInAppBrowser is read when a link is tapped, not when the item is composed.
        val onLinkClick: (String) -> Unit = {
            openUrl(
                context,
                it,
                prefs.useInAppBrowser
            )
        }

        HtmlContent(
            html,
            onImageClick = onImageClick,
            onLinkClick = onLinkClick
        )
    }
}
