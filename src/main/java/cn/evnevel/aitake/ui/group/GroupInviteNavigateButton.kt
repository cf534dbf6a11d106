/*
 * Draws a back-arrow icon button that passes whether the user has joined the group to
 * onNavigateToMain, so the caller can pick its destination.
 */
package cn.evnevel.aitake.ui.group

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * 导航按钮，点击时传入是否已加入群组
 */
@Composable
internal fun GroupInviteNavigateButton(onNavigateToMain: (Boolean) -> Unit, hasJoined: State<Boolean>) {
    // The state is read inside the click lambda, so the click reports the value at tap time.
    IconButton(onClick = { onNavigateToMain(hasJoined.value) }) {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
}
