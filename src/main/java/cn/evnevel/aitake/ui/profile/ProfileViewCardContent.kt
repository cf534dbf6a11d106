/*
 * Draws the profile card row (circular avatar, nickname and an edit button) from MutableState
 * holders that the caller owns. The card only reads userProfile for display. Pressing the edit
 * button calls openEditProfile, which copies the current profile into the edit fields, clears any
 * earlier error and then raises showEditSheet. Because every value is a shared MutableState,
 * writes made here are seen by any other code holding the same holders.
 */
package cn.evnevel.aitake.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import cn.evnevel.aitake.data.model.UserProfileDto
import cn.evnevel.aitake.ui.theme.aitakeSectionBg
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary
import cn.evnevel.aitake.ui.theme.aitakeTextTertiary

import coil.compose.AsyncImage

/**
 * Holds no state of its own: each constructor parameter is a caller-owned holder that the card
 * reads, or writes through openEditProfile.
 */
internal class ProfileViewCardContent(
    private val userProfile: MutableState<UserProfileDto?>,
    private val editNickname: MutableState<String>,
    private val editAvatar: MutableState<String>,
    private val editError: MutableState<String?>,
    private val showEditSheet: MutableState<Boolean>,
) {
    @Composable
    fun invoke(columnScope: ColumnScope) {
        columnScope.apply {
            // The row reads userProfile.value during composition, so it recomposes when the
            // profile changes. A null profile or a blank nickname falls back to the default name
            // text, and the weighted spacer pushes the edit button to the far end.
            Row(
                modifier = Modifier.padding(20.dp),
                verticalAlignment = Alignment.CenterVertically,
                content = {
                    Box(
                        modifier = Modifier
                            .size(60.dp)
                            .clip(CircleShape)
                            .background(aitakeTextTertiary.copy(alpha = 0.3f)),
                        contentAlignment = Alignment.Center,
                        content = {
                            // Show the avatar image when one is set, otherwise a placeholder icon
                            val avatar = userProfile.value?.avatar?.takeIf { it.isNotBlank() }
                            if (avatar != null) {
                                // Because blank values were filtered out above, a whitespace-only
                                // avatar string shows the placeholder instead of attempting a
                                // load, and Crop fills the 60dp circle.
                                AsyncImage(
                                    model = avatar,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop,
                                )
                            } else {
                                Icon(
                                    imageVector = Icons.Default.Person,
                                    contentDescription = null,
                                    modifier = Modifier.size(32.dp),
                                    tint = aitakeSectionBg,
                                )
                            }
                        },
                    )
                    Spacer(
                        modifier = Modifier.width(16.dp),
                    )
                    Text(
                        text = userProfile.value?.nickname?.takeIf { it.isBlank().not() } ?: "用户",
                        color = aitakeTextPrimary,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Spacer(
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(
                        onClick = remember { ({ openEditProfile(userProfile, editNickname, editAvatar, editError, showEditSheet) }) },
                        content = editProfileButtonContent(),
                    )
                },
            )
        }
    }
}

/** 资料卡的编辑按钮内容 */
private fun editProfileButtonContent(): @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Edit, contentDescription = "编辑资料", tint = aitakeTextPrimary)
}

/**
 * The click lambda is remembered without keys, so it keeps the holders from the first composition,
 * but it reads their .value at click time and therefore copies the latest profile. The edit fields
 * get trimmed copies, so typing in the sheet never changes userProfile itself.
 */
internal fun openEditProfile(
    userProfile: MutableState<UserProfileDto?>,
    editNickname: MutableState<String>,
    editAvatar: MutableState<String>,
    editError: MutableState<String?>,
    showEditSheet: MutableState<Boolean>,
) {
    // For example, a nickname of "  abc " becomes "abc", and a null profile or null nickname gives
    // an empty string.
    editNickname.value = userProfile.value?.nickname?.trim() ?: ""
    editAvatar.value = userProfile.value?.avatar?.trim() ?: ""
    // Clears an error left from an earlier attempt, so the sheet does not open with a stale
    // message.
    editError.value = null
    // This is set last, so the fields and the error are already reset when showEditSheet turns
    // true.
    showEditSheet.value = true
}
