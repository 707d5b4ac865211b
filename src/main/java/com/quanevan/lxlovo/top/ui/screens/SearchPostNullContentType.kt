/*
 * Maps every post to null, so all post rows share one content type.
 */
package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.data.Post

// Default content type for post rows: none.
internal object SearchPostNullContentType : (Post) -> Nothing? {
    override fun invoke(item: Post) = null
}
