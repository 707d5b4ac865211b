/*
 * Wires the action row of a post detail screen by building like, favorite, reward and reply
 * lambdas and handing them to PostActions. Like and favorite call the API in the given scope and
 * copy the returned active flag and count into the post in postState. Reward only sets
 * rewardOpenState, and reply scrolls the list. A signed-out user triggers onRequireLogin, and no
 * request is made.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.Post
import com.quanevan.lxlovo.top.data.User

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun PostDetailActionsItem(
    item: Post,
    currentUser: User?,
    onRequireLogin: () -> Unit,
    scope: CoroutineScope,
    api: ApiClient,
    listState: LazyListState,
    postState: MutableState<Post?>,
    snackbar: SnackbarHostState,
    rewardOpenState: MutableState<Boolean>,
    ) {
        // Each lambda is remembered so PostActions receives the same instance across
        // recompositions until a key changes.
        val likeAction = remember(
            currentUser,
            onRequireLogin,
            scope,
            api,
        ) {
            {
                if (currentUser == null) {
                    onRequireLogin()
                } else {
                    // The request is fire-and-forget: the click returns at once, and the state is
                    // written when the response arrives.
                    scope.launch {
                        try {
                            val result = api.likePost(item.id)
                            // The server's flag and count are copied in as they are, nothing
                            // changes before the response, and a null post stays null.
                            postState.value =
                                postState.value?.copy(liked = result.active, likes = result.count)
                        } catch (e: Exception) {
                            snackbar.showSnackbar(e.message ?: "操作失败")
                        }
                    }
                    // Ending with Unit makes the if-expression Unit instead of the launched Job,
                    // so the lambda is inferred as () -> Unit.
                    Unit
                }
            }
        }
        val favoriteAction = remember(
            currentUser,
            onRequireLogin,
            scope,
            api,
        ) {
            {
                if (currentUser == null) {
                    onRequireLogin()
                } else {
                    scope.launch {
                        try {
                            val result = api.favoritePost(item.id)
                            postState.value = postState.value?.copy(
                                favorited = result.active,
                                favorites = result.count,
                            )
                        } catch (e: Exception) {
                            snackbar.showSnackbar(e.message ?: "操作失败")
                        }
                    }
                    Unit
                }
            }
        }
        val rewardAction = remember(
            currentUser,
            onRequireLogin,
        ) {
            {
                if (currentUser == null) {
                    onRequireLogin()
                } else {
                    // No API call is made here; opening is signalled only through rewardOpenState.
                    rewardOpenState.value = true
                }
                Unit
            }
        }
        val scrollAction = remember(scope, listState) {
            {
                // Scroll to the end of the comment section, before the related posts and their heading
                scope.launch {
                    // With an empty list totalItemsCount is 0, so index -1 is raised to 0; with 12
                    // items and no related posts this scrolls to index 11, with 3 of them to index 7.
                    val related = postState.value?.related.orEmpty().size
                    // layoutInfo.totalItemsCount is the list's full item count from the latest
                    // layout, not just the visible items.
                    listState.animateScrollToItem(
                        (listState.layoutInfo.totalItemsCount - 1 - if (related > 0) related + 1 else 0).coerceAtLeast(0),
                    )
                }
                Unit
            }
        }
        PostActions(
            item = item,
            onLike = likeAction,
            onFavorite = favoriteAction,
            onReward = rewardAction,
            onReply = scrollAction,
        )
    }
