/*
 * Shows the avatar section inside a full-width card with rounded corners, tinted with the theme's
 * primary container color. It reads the current user, the upload flag and the message from shared
 * states. Its pick action is wired to a picker launcher that is owned elsewhere.
 */
package com.quanevan.lxlovo.top.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.User

@Composable
internal fun LazyItemScope.AvatarCardItem(
    avatarPicker: ManagedActivityResultLauncher<String, Uri?>,
    avatarUploading: MutableState<Boolean>,
    profile: MutableState<User?>,
    avatarMessage: MutableState<String>
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(26.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    ) {
        // Only the current values are read here; the picker's result is handled by whoever
        // registered it, which owns the upload and these states.
        AvatarSection(
            profile = profile.value,
            uploading = avatarUploading.value,
            message = avatarMessage.value,
            onPick = { if (!avatarUploading.value) avatarPicker.launch("image/*") },
        )
    }
}
