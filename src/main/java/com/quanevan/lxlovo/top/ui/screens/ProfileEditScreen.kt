package com.quanevan.lxlovo.top.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.User
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileEditScreen(
    api: ApiClient,
    user: User,
    onBack: () -> Unit,
    onUserUpdated: (User) -> Unit
) {
    // Coroutines started from this scope are cancelled when the screen leaves the composition,
    // which can interrupt a request that is still running.
    val scope = rememberCoroutineScope()

    // 当前会话内使用的用户快照，保存成功后通过 onUserUpdated 回传。
    val profile = remember { mutableStateOf(user) }

    // 头像上传状态。
    val avatarUploading = remember { mutableStateOf(false) }
    val avatarMessage = remember { mutableStateOf<String?>(null) }
    val username = remember { mutableStateOf(user.username) }
    val usernameCode = remember { mutableStateOf("") }
    val usernameCodeBusy = remember { mutableStateOf(false) }
    val usernameBusy = remember { mutableStateOf(false) }
    val usernameMessage = remember { mutableStateOf<String?>(null) }
    val usernameError = remember { mutableStateOf<String?>(null) }

    // 密码修改表单状态。
    val oldPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val passwordCode = remember { mutableStateOf("") }
    val passwordCodeBusy = remember { mutableStateOf(false) }
    val passwordBusy = remember { mutableStateOf(false) }
    val passwordMessage = remember { mutableStateOf<String?>(null) }
    val passwordError = remember { mutableStateOf<String?>(null) }

    // 简介状态。
    val bio = remember { mutableStateOf(user.bio) }
    val bioBusy = remember { mutableStateOf(false) }
    val bioMessage = remember { mutableStateOf<String?>(null) }
    val bioError = remember { mutableStateOf<String?>(null) }

    // Updates the local snapshot before notifying the caller, so this screen already shows the new
    // data when the caller reacts.
    fun applyUser(updated: User) {
        profile.value = updated
        onUserUpdated(updated)
    }

    // 重新拉取当前用户，失败时保持现有数据不变。
    suspend fun refreshMe() {
        // Any failure, including an exception from the request, becomes null here and is dropped.
        runCatching { api.me().user }.getOrNull()?.let { refreshed ->
            applyUser(refreshed)
        }
    }

    // Runs again whenever a different user is passed in. It overwrites the local snapshot and any
    // unsaved edits in the username and bio fields with that user's values.
    LaunchedEffect(user) {
        profile.value = user
        username.value = user.username
        bio.value = user.bio
    }

    // 通过系统内容选择器选取头像图片。
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null && !avatarUploading.value) {
            avatarUploading.value = true
            avatarMessage.value = null
            scope.launch {
                // A failed upload stores the error text and yields null, so the elvis branch below
                // runs instead of reading a response.
                val response = runCatching { api.uploadAvatar(uri) }.getOrElse { error ->
                    avatarMessage.value = error.message
                    null
                } ?: run {
                    // The flag must be cleared before the early return. Otherwise the guards on
                    // the picker and the click would keep blocking every later upload.
                    avatarUploading.value = false
                    return@launch
                }

                response.user?.let { applyUser(it) }
                avatarMessage.value = response.message
                // When the response carries no user, the profile is fetched again so the new
                // avatar still shows. A failed fetch leaves the current snapshot as it is.
                if (response.user == null) {
                    refreshMe()
                }
                // The flag is cleared only after any refresh finishes, so a second pick stays
                // blocked until then.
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
                                // The picker accepts any image MIME type.
                                launcher.launch("image/*")
                            }
                        }
                    )
                }
            }
            item {
                SettingsCard("账号") {
                    VerticalGaugeField(username.value, { username.value = it }, "新账号名", keyboardType = KeyboardType.Text)
                    SendEmailCodeButton(
                        email = profile.value.email,
                        label = "发送账号验证码",
                        busy = usernameCodeBusy.value,
                        onSend = {
                            scope.launch {
                                // Each new request clears the previously typed code and the old
                                // error. The success message is set only if sending succeeds.
                                usernameCode.value = ""
                                usernameError.value = null
                                usernameCodeBusy.value = true
                                runCatching {
                                    // Reads the email from the current snapshot, so an address
                                    // updated through applyUser is used.
                                    api.sendUsernameChangeCode(profile.value.email)
                                    usernameMessage.value = "验证码已发送至 ${maskMail(profile.value.email)}"
                                }.onFailure { usernameError.value = it.message }
                                // Runs after both success and failure, because runCatching keeps
                                // the exception from skipping this line.
                                usernameCodeBusy.value = false
                            }
                        }
                    )
                    VerticalGaugeField(usernameCode.value, { usernameCode.value = it }, "邮箱验证码", keyboardType = KeyboardType.NumberPassword)
                    HintCard("账号名由 3-16 位中文、字母、数字、下划线或连字符组成，修改成功后字符串保持验证通过的最终值不变。")
                    SaveButton("保存账号", busy = usernameBusy.value) {
                        scope.launch {
                            usernameError.value = null
                            usernameBusy.value = true
                            runCatching {
                                val response = api.changeUsername(username.value, usernameCode.value)
                                response.user?.let { applyUser(it) }
                                // The code is cleared only on success, so a failed save keeps it
                                // for a retry.
                                usernameCode.value = ""
                                usernameMessage.value = response.message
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
                    SendEmailCodeButton(
                        label = "发送改密验证码",
                        busy = passwordCodeBusy.value,
                        onSend = {
                            scope.launch {
                                passwordCode.value = ""
                                passwordError.value = null
                                passwordCodeBusy.value = true
                                runCatching {
                                    passwordMessage.value = api.sendPasswordChangeCode().message
                                }.onFailure { passwordError.value = it.message }
                                passwordCodeBusy.value = false
                            }
                        }
                    )
                    VerticalGaugeField(passwordCode.value, { passwordCode.value = it }, "邮箱验证码", keyboardType = KeyboardType.NumberPassword)
                    HintCard("密码至少 8 位，需包含字母和数字。保存后账号会下线，服务器会将你的令牌还原至起点，您可以使用新密码重新登录。")
                    SaveButton("保存密码", busy = passwordBusy.value) {
                        scope.launch {
                            passwordError.value = null
                            // 两次输入的新密码必须一致。
                            if (newPassword.value != confirmPassword.value) {
                                passwordError.value = "两次输入的新密码不一致"
                            } else {
                                passwordBusy.value = true
                                runCatching {
                                    val response = api.changePassword(oldPassword.value, newPassword.value, passwordCode.value)
                                    passwordMessage.value = response.message
                                    // All password inputs are cleared only after the server
                                    // accepts the change. On failure they stay filled.
                                    oldPassword.value = ""
                                    newPassword.value = ""
                                    confirmPassword.value = ""
                                    passwordCode.value = ""
                                }.onFailure { passwordError.value = it.message }
                                passwordBusy.value = false
                            }
                        }
                    }
                    PasswordSuccessHint(passwordMessage.value)
                    passwordError.value?.let { ErrorText(it) }
                }
            }

            // ===== 简介板块 =====
            item {
                SettingsCard("简介") {
                    // Input longer than 80 characters is cut to its first 80, including pasted
                    // text. Pasting 95 characters keeps 80. Length counts UTF-16 units, so some
                    // emoji use two of the 80.
                    OutlinedTextField(bio.value, { bio.value = it.take(80) }, Modifier.fillMaxWidth(), minLines = 3, label = { Text("个人简介（80字以内）") }, shape = RoundedCornerShape(18.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        // Uses the same length as the cut above, so the counter never goes past
                        // 80.
                        Text("${bio.value.length} / 80", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    SaveButton("保存简介", busy = bioBusy.value) {
                        scope.launch {
                            // Both old messages are cleared so that only the result of this save
                            // is shown.
                            bioMessage.value = null
                            bioError.value = null
                            bioBusy.value = true
                            runCatching {
                                val response = api.changeBio(bio.value)
                                response.user?.let { applyUser(it) }
                                bioMessage.value = response.message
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
