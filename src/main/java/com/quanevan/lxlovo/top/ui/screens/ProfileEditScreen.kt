/*
 * Builds the settings screen where the signed-in user changes avatar, account name, password and
 * bio, each in its own card with its own busy flag and its own success and error texts.
 * ProfileEditScreen keeps all form state in remembered MutableState values. Button handlers launch
 * coroutines on the screen's scope, call ApiClient and write the outcome back into that state.
 * Replies that carry a user go through applyUser, which updates the local snapshot and passes the
 * user to onSaved; a reply that carries only a message leads to a fresh fetch of the current user
 * instead. The helper composables further down take everything they show through their parameters.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.ui.Avatar
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileEditScreen(
    api: ApiClient,
    currentUser: User,
    onBack: () -> Unit,
    onSaved: (User) -> Unit
) {
    // Coroutines launched on this scope are cancelled when the screen leaves composition, so a
    // request still running at that point never writes its result back.
    val scope = rememberCoroutineScope()

    // 当前会话内使用的用户快照，保存成功后通过 onSaved 回传。
    val profile = remember { mutableStateOf(currentUser) }

    // 头像上传状态。
    val avatarUploading = remember { mutableStateOf(false) }
    // Holds both the success text and an upload error's message; AvatarSection shows either one in
    // the same colour.
    val avatarMessage = remember { mutableStateOf<String?>(null) }
    // Starts from the current name, so saving without editing sends the same name back together
    // with whatever code was typed.
    val username = remember { mutableStateOf(currentUser.username) }
    // Cleared each time a new code is requested and after a successful change, so an old code is
    // not sent again by accident.
    val usernameCode = remember { mutableStateOf("") }
    // Each card has separate flags for sending a code and for saving, so sending a code does not
    // disable that card's save button.
    val usernameCodeBusy = remember { mutableStateOf(false) }
    val usernameBusy = remember { mutableStateOf(false) }
    val usernameMessage = remember { mutableStateOf<String?>(null) }
    // A card never shows both texts from one attempt, because each handler clears both before it
    // starts.
    val usernameError = remember { mutableStateOf<String?>(null) }

    // 密码修改表单状态。
    val oldPassword = remember { mutableStateOf("") }
    // The password fields keep their text after a failed change so the user can correct and retry;
    // only a successful change empties them.
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val passwordCode = remember { mutableStateOf("") }
    val passwordCodeBusy = remember { mutableStateOf(false) }
    val passwordBusy = remember { mutableStateOf(false) }
    val passwordMessage = remember { mutableStateOf<String?>(null) }
    val passwordError = remember { mutableStateOf<String?>(null) }

    // 简介状态。
    val bio = remember { mutableStateOf(currentUser.bio) }
    val bioBusy = remember { mutableStateOf(false) }
    val bioMessage = remember { mutableStateOf<String?>(null) }
    val bioError = remember { mutableStateOf<String?>(null) }

    // Updates the local snapshot before notifying the caller, so this screen already shows the new
    // data even if the caller does nothing with it.
    fun applyUser(updated: User) {
        profile.value = updated
        onSaved(updated)
    }

    // 重新拉取当前用户，失败时保持现有数据不变。
    suspend fun refreshMe() {
        // runCatching also catches the failure of api.me(), so a failed fetch is silent here, and
        // the username save that calls this still reports success.
        runCatching { api.me().user }.getOrNull()?.let { refreshed ->
            applyUser(refreshed)
        }
    }

    // Keyed on currentUser, so the effect runs again whenever the caller supplies a different
    // user. Name and bio fields are then reset to that user's values, replacing edits that were
    // typed but not saved, while the password fields are left alone.
    LaunchedEffect(currentUser) {
        profile.value = currentUser
        username.value = currentUser.username
        bio.value = currentUser.bio
    }

    // 通过系统内容选择器选取头像图片。
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null && !avatarUploading.value) {
            // Setting the flag before the coroutine starts closes the gap in which a second picker
            // result could start another upload.
            avatarUploading.value = true
            avatarMessage.value = null
            scope.launch {
                // Any exception becomes null here after its message has been stored. The elvis
                // branch then clears the busy flag and leaves the coroutine, so the success lines
                // below run only when the upload produced a user.
                val response = runCatching { api.uploadAvatar(uri) }.getOrElse { error ->
                    avatarMessage.value = error.message
                    null
                } ?: run {
                    avatarUploading.value = false
                    return@launch
                }

                // The upload answers with the updated user, which carries the new avatar.
                applyUser(response)
                // Set after applyUser, so the success text never appears before the new avatar has
                // been applied.
                avatarMessage.value = "头像已更新"
                avatarUploading.value = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("设置", fontWeight = FontWeight.Bold) }, navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "返回") } }, colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = .96f)))
        }
    ) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // ===== 头像板块 =====
            item {
                SettingsCard("个人头像") {
                    AvatarSection(
                        profile = profile.value,
                        uploading = avatarUploading.value,
                        message = avatarMessage.value,
                        onPick = {
                            if (!avatarUploading.value) {
                                // Asks the system picker for any image type. A cancelled pick
                                // arrives as a null uri and is ignored by the launcher callback.
                                launcher.launch("image/*")
                            }
                        }
                    )
                }
            }
            item {
                SettingsCard("账号") {
                    LabeledTextField(username.value, { username.value = it }, "新账号名", keyboardType = KeyboardType.Text)
                    // Receives the snapshot's email, so the line next to the button shows the
                    // masked address, for example "b***@y.org".
                    SendEmailCodeButton(
                        email = profile.value.email,
                        label = "发送账号验证码",
                        busy = usernameCodeBusy.value,
                        onSend = {
                            scope.launch {
                                // Each new request clears the previously typed code and the old
                                // error and message. A success message is set only if sending succeeds.
                                usernameCode.value = ""
                                usernameError.value = null
                                usernameMessage.value = null
                                // Set after the texts are cleared, so the spinner appears on an
                                // already empty message area.
                                usernameCodeBusy.value = true
                                runCatching {
                                    // The message names the email of the current snapshot, so an
                                    // address updated through applyUser is shown.
                                    api.requestUsernameCode()
                                    // Runs only if requestUsernameCode did not throw, because it
                                    // sits after that call inside the same runCatching.
                                    usernameMessage.value = "验证码已发送至 ${maskMail(profile.value.email)}"
                                }.onFailure { usernameError.value = it.message }
                                // Runs after both outcomes, so the button is enabled again whether
                                // sending worked or not.
                                usernameCodeBusy.value = false
                            }
                        }
                    )
                    LabeledTextField(usernameCode.value, { usernameCode.value = it }, "邮箱验证码", keyboardType = KeyboardType.NumberPassword)
                    HintCard("账号名由 3-16 位中文、字母、数字、下划线或连字符组成，修改成功后字符串保持验证通过的最终值不变。")
                    SaveButton("保存账号", busy = usernameBusy.value) {
                        scope.launch {
                            usernameError.value = null
                            usernameMessage.value = null
                            usernameBusy.value = true
                            runCatching {
                                // Sends the name and the code exactly as typed; this screen does
                                // not check them against the rules stated in the hint card below.
                                val response = api.changeUsername(username.value, usernameCode.value)
                                // The change answers with a message only, so the user is fetched
                                // again to show the new name.
                                refreshMe()
                                usernameCode.value = ""
                                // The server's reply text is shown as the success message.
                                usernameMessage.value = response
                            }.onFailure { usernameError.value = it.message }
                            usernameBusy.value = false
                        }
                    }
                    usernameMessage.value?.let { SuccessText(it) }
                    usernameError.value?.let { ErrorText(it) }
                }
            }
            item {
                SettingsCard("密码") {
                    PasswordField(oldPassword.value, { oldPassword.value = it }, "旧密码")
                    PasswordField(newPassword.value, { newPassword.value = it }, "新密码")
                    PasswordField(confirmPassword.value, { confirmPassword.value = it }, "确认新密码")
                    // No email is passed here, so the default empty string makes the button show
                    // the generic text about the login email and not a masked address.
                    SendEmailCodeButton(
                        label = "发送改密验证码",
                        busy = passwordCodeBusy.value,
                        onSend = {
                            scope.launch {
                                passwordCode.value = ""
                                passwordError.value = null
                                passwordMessage.value = null
                                passwordCodeBusy.value = true
                                runCatching {
                                    // The message shown is whatever text the server returns for
                                    // the request.
                                    passwordMessage.value = api.requestPasswordCode()
                                }.onFailure { passwordError.value = it.message }
                                passwordCodeBusy.value = false
                            }
                        }
                    )
                    LabeledTextField(passwordCode.value, { passwordCode.value = it }, "邮箱验证码", keyboardType = KeyboardType.NumberPassword)
                    HintCard("密码至少 8 位，需包含字母和数字。保存后账号会下线，服务器会将你的令牌还原至起点，您可以使用新密码重新登录。")
                    SaveButton("保存密码", busy = passwordBusy.value) {
                        scope.launch {
                            passwordError.value = null
                            passwordMessage.value = null
                            // 两次输入的新密码必须一致。
                            if (newPassword.value != confirmPassword.value) {
                                // A mismatch is caught on the device, so no request is sent and
                                // the busy flag is never set.
                                passwordError.value = "两次输入的新密码不一致"
                            } else {
                                passwordBusy.value = true
                                runCatching {
                                    // The confirmation is still sent alongside the new password,
                                    // even though both are already known to be equal at this
                                    // point.
                                    val response = api.changePassword(oldPassword.value, newPassword.value, confirmPassword.value, passwordCode.value)
                                    passwordMessage.value = response
                                    oldPassword.value = ""
                                    newPassword.value = ""
                                    confirmPassword.value = ""
                                    // The old password, both new passwords and the code are
                                    // cleared only after a reply arrives, so a failed attempt
                                    // leaves every field filled.
                                    passwordCode.value = ""
                                }.onFailure { passwordError.value = it.message }
                                passwordBusy.value = false
                            }
                        }
                    }
                    // Shows the server's reply, or nothing while passwordMessage is null.
                    PasswordSuccessHint(passwordMessage.value)
                    passwordError.value?.let { ErrorText(it) }
                }
            }

            // ===== 简介板块 =====
            item {
                SettingsCard("简介") {
                    // take(80) trims pasted text to its first 80 chars instead of rejecting it.
                    // The limit counts UTF-16 chars, so an emoji made of a surrogate pair uses two
                    // of the 80.
                    OutlinedTextField(bio.value, { bio.value = it.take(80) }, Modifier.fillMaxWidth(), minLines = 3, label = { Text("个人简介（80字以内）") }, shape = RoundedCornerShape(18.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        // Uses the same length as the trimming above, so the counter can never go
                        // past 80.
                        Text("${bio.value.length} / 80", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    SaveButton("保存简介", busy = bioBusy.value) {
                        scope.launch {
                            bioMessage.value = null
                            bioError.value = null
                            bioBusy.value = true
                            runCatching {
                                // Every other setting is sent as the snapshot has it, so only the bio
                                // changes.
                                val current = profile.value
                                // Reads from profile and not from currentUser, so settings changed
                                // by an earlier reply on this screen, such as an avatar upload,
                                // are not overwritten with older values.
                                val response = api.updateProfile(bio.value, current.showOfficialBadge, current.notifyComment, current.notifyMention, current.notifyMessage, current.notifySystem, current.notifyEmail, current.showFollowing, current.showFollowers, current.showFavorites)
                                applyUser(response)
                                // Set only after applyUser, so a thrown update leaves the snapshot
                                // untouched and shows the error instead.
                                bioMessage.value = "简介已保存"
                            }.onFailure { bioError.value = it.message }
                            bioBusy.value = false
                        }
                    }
                    bioMessage.value?.let { SuccessText(it) }
                    bioError.value?.let { ErrorText(it) }
                }
            }
        }
    }
}

/** The avatar with a button that opens the image picker; the last upload's outcome shows beside it. */
@Composable
internal fun AvatarSection(profile: User?, uploading: Boolean, message: String?, onPick: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A null profile passes null name and URL to Avatar and an empty string to the name text
        // below.
        Avatar(name = profile?.username, url = profile?.avatarUrl, size = 64.dp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(profile?.username.orEmpty(), fontWeight = FontWeight.Bold)
            Text("支持 JPG、PNG、WebP、GIF，12MB 以内", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
            // Blank or null messages are hidden, so a failure whose exception has no message shows
            // no text here.
            message?.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
        }
    }
    // Disabled while an upload runs; the launcher callback also drops results that arrive during
    // an upload.
    FilledTonalButton(onClick = onPick, enabled = !uploading, modifier = Modifier.fillMaxWidth()) {
        if (uploading) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text("更换头像")
    }
}

/** A labelled single-line field across the card. */
@Composable
internal fun LabeledTextField(value: String, onValueChange: (String) -> Unit, label: String, keyboardType: KeyboardType = KeyboardType.Text) {
    // singleLine keeps the field one line tall, and the keyboard type changes only which keyboard
    // appears, not which characters are accepted.
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType), shape = RoundedCornerShape(16.dp)
    )
}

/** A single-line field whose text is masked. */
@Composable
internal fun PasswordField(value: String, onValueChange: (String) -> Unit, label: String) {
    // Masks the text on screen only; value still holds the plain text that the caller sends.
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), shape = RoundedCornerShape(16.dp)
    )
}

/** Sends an email code; the masked address, when given, says where it goes. */
@Composable
internal fun SendEmailCodeButton(email: String = "", label: String, busy: Boolean, onSend: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // A blank email, including the default empty string, switches to the generic wording.
        Text(
            if (email.isBlank()) "验证码将发送到你的登录邮箱" else "验证码将发送到 ${maskMail(email)}",
            Modifier.weight(1f), color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall
        )
        OutlinedButton(onClick = onSend, enabled = !busy) {
            if (busy) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text(label)
        }
    }
}

/** Keeps the first character and the domain, e.g. "alice@x.com" becomes "a***@x.com". */
internal fun maskMail(email: String): String {
    val at = email.indexOf('@')
    if (at <= 0) return email
    return email.take(1) + "***" + email.substring(at)
}

/**
 * A tinted box for guidance text placed above a card's save button.
 */
@Composable
internal fun HintCard(text: String) {
    Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.6f)) {
        Text(text, Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSecondaryContainer)
    }
}

/** A full-width button that shows a spinner and refuses clicks while busy. */
@Composable
internal fun SaveButton(label: String, busy: Boolean, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
        // The spinner takes the onPrimary colour so it stays visible on the filled button while
        // the label is hidden.
        if (busy) CircularProgressIndicator(Modifier.size(16.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp) else Text(label)
    }
}

/**
 * Differs from ErrorText only in colour; both use the small body style.
 */
@Composable
internal fun SuccessText(text: String) {
    Text(text, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
}

@Composable
internal fun ErrorText(text: String) {
    Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
}

/** The server's answer to a password change, which asks for a new login, when there is one. */
@Composable
internal fun PasswordSuccessHint(message: String?) {
    message?.let { SuccessText(it) }
}

/** Fetches the session user again and applies it, for changes whose reply carries no user. */
internal suspend fun refreshMe(api: ApiClient, onUserUpdated: (User) -> Unit, profile: MutableState<in User>) {
    // Inside ProfileEditScreen, calls to refreshMe reach the local function, which shadows this
    // top-level one. Unlike the local version, a failure of api.me() here is not caught and passes
    // to the caller.
    applyUser(onUserUpdated, profile, api.me().user)
}
