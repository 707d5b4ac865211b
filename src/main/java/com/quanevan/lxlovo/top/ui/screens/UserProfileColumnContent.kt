/*
 * Renders a user's profile header inside a Compose column: the avatar, the name with VIP, level
 * and email markers, the join date, badges, bio, four counters and the follow, message and like
 * buttons. The caller owns every changing value and passes it in as a MutableState holder. The
 * layout reads these holders, and the click handlers write to them and start network calls on the
 * supplied scope. Each action sets its busy flag before launching and clears it in a finally
 * block, so a request always ends by re-enabling its button. Failures and server replies land in
 * followError or likeMessage and are shown under the counters and buttons.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.UserPage
import com.quanevan.lxlovo.top.ui.BoardPill
import com.quanevan.lxlovo.top.ui.EmailVerifiedChip
import com.quanevan.lxlovo.top.ui.LxlovoAvatar
import com.quanevan.lxlovo.top.ui.UserBadges
import com.quanevan.lxlovo.top.ui.VipBadge
import com.quanevan.lxlovo.top.ui.formatChineseDate
import com.quanevan.lxlovo.top.ui.vipNameColor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/* ========== profile ========== */

class UserProfileColumnContent(
    private val page: UserPage,
    private val currentUserId: Int?,
    private val onLogin: () -> Unit,
    private val avatarPreview: MutableState<String?>,
    private val onOpenFollows: (Int, String) -> Unit,
    private val followersCount: MutableState<Int>,
    private val followingCount: MutableState<Int>,
    private val followError: MutableState<String?>,
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val onMessage: (Int) -> Unit,
    private val followBusy: MutableState<Boolean>,
    private val following: MutableState<Boolean>,
    private val data: MutableState<UserPage?>,
    private val likeBusy: MutableState<Boolean>,
    private val likeMessage: MutableState<String?>,
    private val likeRemaining: MutableState<Int>,
    private val likeTotal: MutableState<Int>,
    private val likedByMe: MutableState<Boolean>
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called from inside a column's content
     * lambda, for example with(instance) { Content() }.
     */
    @Composable
    fun ColumnScope.Content() {
                    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A tap only writes the avatar URL into avatarPreview; what a non-null
                            // value shows is up to whoever owns that holder.
                            LxlovoAvatar(page.user, 76, Modifier.clickable { avatarPreview.value = page.user.avatarUrl })
                            Spacer(Modifier.width(16.dp))
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // vipNameColor can return null, and then the name falls back
                                    // to the theme's onSurface colour.
                                    Text(
                                        page.user.username,
                                        style = MaterialTheme.typography.headlineSmall,
                                        fontWeight = FontWeight.ExtraBold,
                                        color = vipNameColor(page.user) ?: MaterialTheme.colorScheme.onSurface
                                    )
                                    if (page.user.vipActive) { Spacer(Modifier.width(6.dp)); VipBadge(page.user) }
                                    Spacer(Modifier.width(8.dp))
                                    BoardPill("Lv.${page.user.level}", page.user.levelColor)
                                    if (page.user.emailVerified) { Spacer(Modifier.width(6.dp)); EmailVerifiedChip() }
                                }
                                Text(page.user.levelName, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = .72f))
                                // The join line appears only when createdAt is non-null and
                                // non-blank, so formatChineseDate is never called for an empty
                                // value here.
                                if (!page.user.createdAt.isNullOrBlank()) {
                                    Spacer(Modifier.height(2.dp))
                                    Text("加入于 " + formatChineseDate(page.user.createdAt), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = .66f))
                                }
                                Spacer(Modifier.height(6.dp))
                                UserBadges(page.user, max = 3)
                            }
                        }
                        if (page.user.bio.isNotBlank()) {
                            Spacer(Modifier.height(14.dp))
                            Text(page.user.bio, style = MaterialTheme.typography.bodyMedium)
                        }
                        Spacer(Modifier.height(14.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                            // Posts and comments come from the fixed page, but followers and
                            // following are read from the state holders, so toggleFollow can
                            // change them without reloading the page.
                            MiniStat("发帖", page.stats.posts)
                            MiniStat("评论", page.stats.comments)
                            // Both links pass the profile's user id and a list kind, either
                            // "followers" or "following", to onOpenFollows.
                            MiniStatLink("粉丝", followersCount.value) { onOpenFollows(page.user.id, "followers") }
                            MiniStatLink("关注", followingCount.value) { onOpenFollows(page.user.id, "following") }
                        }
                        followError.value?.let { error ->
                            Spacer(Modifier.height(6.dp))
                            Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        }
                        Spacer(Modifier.height(14.dp))
                        // There are three layouts. A logged-out viewer sees only a login button. A
                        // viewer on another user's page gets follow, message and like buttons. On
                        // their own page a viewer gets only the like button.
                        if (currentUserId == null) {
                            Button(onClick = onLogin) { Text("登录后可私信与关注") }
                        } else {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                if (currentUserId != page.user.id) {
                                    Button(onClick = {
                                        if (!followBusy.value) {
                                            // The old error is cleared first, so a message on
                                            // screen always belongs to the latest attempt.
                                            followBusy.value = true; followError.value = null
                                            scope.launch { toggleFollow(api, page, following, followersCount, followError, followBusy) }
                                        }
                                    }, enabled = !followBusy.value) { followLabel(followBusy.value, following.value) }
                                    Button(onClick = { onMessage(page.user.id) }) { Text("私信") }
                                }
                                // The like action reads its user from data.value, not from page;
                                // while data.value is null a tap does nothing.
                                FilledTonalButton(
                                    onClick = likeAction(currentUserId, onLogin, scope, data, likeBusy, likeMessage, api, likeRemaining, likeTotal, likedByMe),
                                    enabled = !likeBusy.value && likeRemaining.value != 0
                                ) { likeLabel(likeBusy.value, likedByMe.value, likeRemaining.value) }
                            }
                            // A negative remaining count and a zero total are hidden. For example,
                            // remaining 3 and total 0 gives "今日还可点赞 3 次"; remaining -1 and total 5
                            // gives "主页共 5 赞"; remaining 3 and total 5 joins both with " · ".
                            if (likeRemaining.value >= 0 || likeTotal.value > 0) {
                                Spacer(Modifier.height(6.dp))
                                val profileText = buildString {
                                    if (likeRemaining.value >= 0) append("今日还可点赞 ${likeRemaining.value} 次")
                                    if (likeTotal.value > 0) { if (likeRemaining.value >= 0) append(" · "); append("主页共 ${likeTotal.value} 赞") }
                                }
                                Text(
                                    profileText,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f)
                                )
                            }
                            likeMessage.value?.let { message ->
                                Spacer(Modifier.height(6.dp))
                                Text(message, color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
    }
}

/**
 * Sends the follow toggle for the page's user and takes the server's answer as the new state; the
 * follower count moves only when that state really changed.
 */
private suspend fun toggleFollow(
    api: ApiClient,
    page: UserPage,
    following: MutableState<Boolean>,
    followersCount: MutableState<Int>,
    followError: MutableState<String?>,
    followBusy: MutableState<Boolean>
) {
    // The server's answer is taken as the truth, whatever state the button showed before the tap.
    try {
        val now = api.toggleFollow(page.user.id)
        // The count moves only when the state really flips. For example, not following with 10
        // followers and a reply of true gives 11, while a reply that equals the current state
        // leaves the count alone. The coerceAtLeast(0) call keeps an unfollow from dropping 0
        // below zero.
        if (now != following.value) followersCount.value = (followersCount.value + if (now) 1 else -1).coerceAtLeast(0)
        following.value = now
    } catch (e: Exception) {
        // The exception's own message is shown if it has one, otherwise a fixed fallback text.
        followError.value = e.message ?: "关注状态同步失败。"
    } finally {
        // This runs on success and on failure, so the button never stays disabled after a request.
        followBusy.value = false
    }
}

/**
 * The follow button's content: a spinner while a request runs, otherwise the action it will take.
 */
@Composable
private fun followLabel(busy: Boolean, following: Boolean) {
    // The 18dp spinner with a thin stroke stands in for the label text while the request runs.
    if (busy) CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
    else Text(if (following) "取关" else "关注")
}

/**
 * The like button's action, the same steps as the profile screen's likeProfile over state holders.
 */
private fun likeAction(
    currentUserId: Int?,
    onLogin: () -> Unit,
    scope: CoroutineScope,
    data: MutableState<UserPage?>,
    likeBusy: MutableState<Boolean>,
    likeMessage: MutableState<String?>,
    api: ApiClient,
    likeRemaining: MutableState<Int>,
    likeTotal: MutableState<Int>,
    likedByMe: MutableState<Boolean>
): () -> Unit = {
    val user = data.value?.user
    if (currentUserId == null) {
        // Content only builds the like button for a logged-in viewer, so this branch is not
        // reached from there. It covers a null id by sending the viewer to login instead of making
        // a request.
        onLogin()
    } else if (user != null && !likeBusy.value) {
        // The busy flag is set and the old message cleared before the coroutine starts, which
        // blocks a second launch from a quick double tap.
        likeBusy.value = true
        likeMessage.value = null
        scope.launch {
            try {
                val result = api.likeProfile(user.id)
                // A negative remaining value from the server is ignored, so the last known count
                // stays on screen.
                if (result.remaining >= 0) likeRemaining.value = result.remaining
                // A positive server total wins. Otherwise the local total goes up by one, for
                // example from 4 to 5 when the server reports 0.
                likeTotal.value = if (result.total > 0) result.total else likeTotal.value + 1
                // This can only turn likedByMe on, never off, so a reply with active false keeps
                // an earlier like.
                likedByMe.value = result.active || likedByMe.value
                // A blank server message is replaced by a default success text.
                likeMessage.value = result.message.ifBlank { "点赞成功" }
            } catch (e: Exception) {
                likeMessage.value = e.message ?: "点赞失败，请稍后再试。"
            } finally {
                // Clearing the flag in finally re-enables the button after success, failure or an
                // exception.
                likeBusy.value = false
            }
        }
    }
}

/**
 * The like button's content: a spinner while a like runs, then whether the viewer already liked.
 */
@Composable
private fun likeLabel(busy: Boolean, liked: Boolean, remaining: Int) {
    // The order decides the label. Busy wins over liked, and liked wins over an exhausted count,
    // so a viewer who already liked and has 0 left sees "已赞" on a disabled button.
    when {
        busy -> CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
        liked -> Text("已赞")
        remaining == 0 -> Text("今日次数已用完")
        else -> Text("点赞")
    }
}
