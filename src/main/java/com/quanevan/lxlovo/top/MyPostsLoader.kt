/*
 * Turns the API client's myPosts call into a suspend page-number-to-PostPage function, and client
 * exceptions reach the caller unchanged.
 */
package com.quanevan.lxlovo.top

import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.PostPage

internal class MyPostsLoader(
        private val api: ApiClient
) : suspend (Int) -> PostPage {

    override suspend fun invoke(page: Int): PostPage {
        return api.myPosts(page)
    }
}
