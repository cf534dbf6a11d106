/*
 * Builds the profile screen in Compose. It loads the user profile from the API on first
 * composition and on pull-to-refresh, then shows member status, usage figures, menu rows and a
 * logout button. A bottom sheet edits the nickname and avatar. A picked image is copied to a cache
 * file on the IO dispatcher, uploaded as multipart, and its returned URL is kept in the edit state
 * until Save sends both fields and reloads the profile. All state lives in remembered holders
 * owned by ProfileView; some holders are passed whole to helper objects, and a non-null policy
 * replaces the entire screen with a web view.
 */
package cn.evnevel.aitake.ui.profile

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.model.UpdateUserProfileRequest
import cn.evnevel.aitake.data.model.UserProfileDto
import cn.evnevel.aitake.ui.login.PolicyWebView
import cn.evnevel.aitake.ui.theme.aitakePageBg
import cn.evnevel.aitake.ui.theme.aitakeProfileBg
import cn.evnevel.aitake.ui.theme.aitakeSectionBg
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary
import cn.evnevel.aitake.ui.theme.aitakeTextSecondary
import cn.evnevel.aitake.ui.theme.aitakeTextTertiary
import cn.evnevel.aitake.ui.theme.loginPrimary
import cn.evnevel.aitake.viewmodel.AuthViewModel
import coil.compose.AsyncImage
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileView(
    authViewModel: AuthViewModel,
    onLogout: () -> Unit,
    onNavigateToSubscribe: () -> Unit,
    onNavigateToFeedback: () -> Unit = {},
    onNavigateToTags: () -> Unit = {},
    onNavigateToPrivacy: () -> Unit = {},
    onNavigateToMyShare: () -> Unit = {},
    onNavigateToSettings: () -> Unit = {},
    onNavigateToDuplicate: () -> Unit = {}
) {
    // Used both for the content resolver and cache directory in the avatar copy and as an argument
    // to ProfileColumnContent.
    val context = LocalContext.current
    var showLogoutConfirm by remember { mutableStateOf(false) }
    // A title and URL pair; while non-null, only PolicyWebView is composed (see the early return
    // below). The State object itself is handed to ProfileColumnContent so it can be set from
    // there.
    val policyState = remember { mutableStateOf<Pair<String, String>?>(null) }
    var policy by policyState
    // Stays null until a load returns data; the usage cells then fall back to 0, 0.00GB and "-".
    val userProfileState = remember { mutableStateOf<UserProfileDto?>(null) }
    var userProfile by userProfileState
    var isRefreshing by remember { mutableStateOf(false) }
    // The sheet and edit holders are kept as State objects because they are passed to
    // ProfileViewCardContent below, and writes through them recompose this screen.
    val showEditSheetState = remember { mutableStateOf(false) }
    var showEditSheet by showEditSheetState
    val editNicknameState = remember { mutableStateOf("") }
    var editNickname by editNicknameState
    val editAvatarState = remember { mutableStateOf("") }
    var editAvatar by editAvatarState
    val editErrorState = remember { mutableStateOf<String?>(null) }
    var editError by editErrorState
    // isSaving and isUploadingAvatar guard each other: a pick is ignored while either is true, and
    // the sheet's buttons are disabled during that time.
    var isSaving by remember { mutableStateOf(false) }
    var isUploadingAvatar by remember { mutableStateOf(false) }
    // The VIP flag may arrive as a boolean, a number or a string.
    val isVip = remember(userProfile) {
        when (val value = userProfile?.isVip) {
            is Boolean -> value
            is Number -> value.toInt() == 1
            is String -> value == "1" || value.equals("true", ignoreCase = true)
            else -> false
        }
    }
    val scope = rememberCoroutineScope()

    // A local function, so both the first-load effect and pull-to-refresh start the same
    // coroutine. Any exception is swallowed and the previous profile stays. isRefreshing is reset
    // after the try, so the indicator stops on failure too.
    fun loadProfile() {
        scope.launch {
            isRefreshing = true
            try {
                // A response whose data is null sets the profile back to null.
                val response = ApiClient.rogApi.getProfile()
                userProfile = response.data
            } catch (_: Exception) { }
            isRefreshing = false
        }
    }

    // Picker result callback; a null URI means no image was chosen. The label allows early returns
    // from the lambda.
    val onPickAvatar: (Uri?) -> Unit = onPickAvatar@{ uri ->
        if (uri == null) return@onPickAvatar
        // The sheet's pick button is disabled in the same cases, so this mainly covers a result
        // that arrives while work is running.
        if (isUploadingAvatar || isSaving) return@onPickAvatar
        scope.launch {
            isUploadingAvatar = true
            editError = null
            // Reading the content URI and writing the file are blocking I/O, so they run on the IO
            // dispatcher; the rest of the coroutine resumes in the composition scope.
            val tempResult = withContext(Dispatchers.IO) {
                val resolver = context.contentResolver
                // A provider that reports no type is treated as JPEG. "image/png" gives png;
                // "image/heic" falls to jpg, but the type sent in the body stays "image/heic".
                val type = resolver.getType(uri) ?: "image/jpeg"
                val ext = when {
                    type.contains("png") -> "png"
                    type.contains("webp") -> "webp"
                    else -> "jpg"
                }
                // The timestamp keeps names distinct, e.g. avatar_<millis>.png in the app cache.
                val file = File(context.cacheDir, "avatar_${System.currentTimeMillis()}.$ext")
                // openInputStream returns null when the provider cannot open the URI, and throws
                // when it refuses or fails; both make ok false.
                val ok = try {
                    // use closes both streams even when the copy throws; the comparison turns the
                    // copy result or null into the boolean.
                    resolver.openInputStream(uri)?.use { input ->
                        FileOutputStream(file).use { output ->
                            input.copyTo(output)
                        }
                    } != null
                } catch (_: Exception) {
                    false
                }
                // Null means the image could not be copied, and a partly written file is deleted.
                // Otherwise the pair carries the file and the MIME type used for the multipart body.
                if (!ok) file.delete()
                if (!ok) null else file to type
            }
            // Copy failure shows a read-failed message, clears the upload flag and returns before
            // any network call.
            if (tempResult == null) {
                editError = "头像读取失败，请重试"
                isUploadingAvatar = false
                return@launch
            }
            val (tempFile, mimeType) = tempResult
            try {
                // A malformed type gives a null media type, and the body is then sent without one.
                val requestBody = tempFile.asRequestBody(mimeType.toMediaTypeOrNull())
                // The server receives the image under form field "file", with the temp file's name
                // as filename.
                val part = MultipartBody.Part.createFormData("file", tempFile.name, requestBody)
                val response = ApiClient.rogApi.uploadFile(part)
                val url = response.data
                // Success needs both the success flag and a non-blank URL; a successful response
                // with blank data still shows the upload-failed message.
                if (response.isSuccess && !url.isNullOrBlank()) {
                    // Only the edit state changes here; the server profile keeps the old avatar
                    // until Save succeeds.
                    editAvatar = url
                } else {
                    editError = "头像上传失败，请重试"
                }
            } catch (_: Exception) {
                editError = "头像上传失败，请检查网络"
            } finally {
                tempFile.delete()
                isUploadingAvatar = false
            }
        }
    }
    val avatarPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = onPickAvatar
    )

    // Unit key: the initial load runs once when ProfileView enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadProfile() }

    // While a policy page is open, the dialog, sheet and main column are not composed at all.
    policy?.let {
        PolicyWebView(
            title = it.first,
            url = it.second,
            onBack = { policy = null }
        )
        return
    }

    // Confirm logs out through the view model, closes the dialog, and only then calls onLogout so
    // the caller can navigate away.
    if (showLogoutConfirm) {
        AlertDialog(
            onDismissRequest = { showLogoutConfirm = false },
            confirmButton = { TextButton(onClick = { authViewModel.logout(); showLogoutConfirm = false; onLogout() }) { } },
            dismissButton = { TextButton(onClick = { showLogoutConfirm = false }) { } },
            title = {},
            text = {}
        )
    }

    // Save trims both fields for the check and the request, but editNickname itself keeps any
    // surrounding spaces. A blank field sets an error without a network call.
    if (showEditSheet) {
        EditProfileSheet(
            nickname = editNickname,
            avatar = editAvatar,
            errorMessage = editError,
            saving = isSaving,
            uploadingAvatar = isUploadingAvatar,
            onNicknameChange = { editNickname = it },
            onDismiss = { showEditSheet = false },
            onSave = {
                val nickname = editNickname.trim()
                val avatar = editAvatar.trim()
                if (nickname.isBlank() || avatar.isBlank()) {
                    editError = "昵称和头像不能为空"
                    return@EditProfileSheet
                }
                scope.launch {
                    isSaving = true
                    editError = null
                    try {
                        val response = ApiClient.rogApi.updateProfile(
                            UpdateUserProfileRequest(nickname, avatar)
                        )
                        // Only data equal to true counts as saved; false or null shows the retry
                        // message. On success the sheet closes and the profile is reloaded so the
                        // card shows the new values.
                        if (response.data == true) {
                            showEditSheet = false
                            loadProfile()
                        } else {
                            editError = "保存失败，请重试"
                        }
                    } catch (_: Exception) {
                        editError = "保存失败，请检查网络"
                    }
                    // Reached after success, the false branch and a caught exception alike,
                    // re-enabling the sheet's buttons.
                    isSaving = false
                }
            },
            onPickAvatar = { avatarPicker.launch("image/*") }
        )
    }

    // The gradient runs from the profile background at the top to the section colour at the
    // bottom, behind the transparent app bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(listOf(aitakeProfileBg, aitakeSectionBg))
            )
    ) {
        TopAppBar(
            title = {},
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )
        // Pulling calls loadProfile, which sets and clears isRefreshing to drive the indicator.
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = { loadProfile() },
            modifier = Modifier.fillMaxSize()
        ) {
            // The card helper gets the State holders, so it can read the profile and open the
            // sheet with prefilled edit values; the column helper gets callbacks, the context and
            // the policy holder.
            ProfileViewContent(
                userProfile = userProfile,
                cardContent = ProfileViewCardContent(userProfileState, editNicknameState, editAvatarState, editErrorState, showEditSheetState),
                isVip = isVip,
                onNavigateToSubscribe = onNavigateToSubscribe,
                columnContent = ProfileColumnContent(onNavigateToMyShare, onNavigateToPrivacy, context, onNavigateToFeedback, policyState),
                onNavigateToTags = onNavigateToTags,
                onNavigateToDuplicate = onNavigateToDuplicate,
                onNavigateToSettings = onNavigateToSettings,
                onLogoutClick = { showLogoutConfirm = true }
            )
        }
    }
}

/** 个人页主体：资料卡、会员卡、用量、功能列表与退出登录 */
@Composable
private fun ProfileViewContent(
    userProfile: UserProfileDto?,
    cardContent: ProfileViewCardContent,
    isVip: Boolean,
    onNavigateToSubscribe: () -> Unit,
    columnContent: ProfileColumnContent,
    onNavigateToTags: () -> Unit,
    onNavigateToDuplicate: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onLogoutClick: () -> Unit
) {
    // The column scrolls because the cards, usage row and menu can exceed the screen height; the
    // 12dp spacing separates the cards.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // cardContent is invoked with the Card's ColumnScope as receiver.
        Card(colors = CardDefaults.cardColors(containerColor = aitakeSectionBg)) { cardContent.invoke(this) }
        Card(colors = CardDefaults.cardColors(containerColor = aitakeSectionBg)) {
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(if (isVip) "VIP会员" else "普通用户", style = MaterialTheme.typography.titleMedium, color = aitakeTextPrimary)
                    // The end date shows only for a VIP with a non-null vipEndDate.
                    userProfile?.vipEndDate?.takeIf { isVip }?.let {
                        Text("有效期至 $it", style = MaterialTheme.typography.bodySmall, color = aitakeTextSecondary)
                    }
                }
                // The button always navigates to the subscribe screen; only its label depends on
                // isVip.
                Button(onClick = onNavigateToSubscribe) { ProfileViewVipLabel(isVip).invoke(this) }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                UsageItemFullWidth("照片数", "${userProfile?.photoCount ?: 0}", Modifier.weight(1f))
                // format uses the default locale, so 1.5 shows as "1.50GB" or, in comma-decimal
                // locales, "1,50GB".
                UsageItemFullWidth("已用空间", "%.2fGB".format(userProfile?.usedSpaceSizeGb ?: 0.0), Modifier.weight(1f))
                UsageItemFullWidth("空间上限", userProfile?.storageLimit ?: "-", Modifier.weight(1f))
            }
        }
        Card(colors = CardDefaults.cardColors(containerColor = aitakeSectionBg)) {
            // Runs the column helper in the Card's ColumnScope, so its rows appear above the three
            // fixed rows below.
            with(columnContent) { this@Card.invoke() }
            PolicyRow("我的标签", onNavigateToTags)
            PolicyRow("重复清理", onNavigateToDuplicate)
            PolicyRow("设置", onNavigateToSettings)
        }
        // Only opens the confirmation; the logout itself happens in the dialog.
        OutlinedButton(onClick = onLogoutClick, modifier = Modifier.fillMaxWidth()) {
            Text("退出登录", color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * The whole row is clickable. Padding is applied after clickable, so the touch area includes it.
 */
@Composable
internal fun PolicyRow(title: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, style = MaterialTheme.typography.bodyLarge, color = aitakeTextPrimary)
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, modifier = Modifier.size(24.dp), tint = aitakeTextTertiary)
    }
}

/**
 * Cells get equal width from the caller's weight; maxLines 1 keeps long values from growing the
 * row height.
 */
@Composable
private fun UsageItemFullWidth(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier.background(aitakePageBg, RoundedCornerShape(12.dp)).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = aitakeTextSecondary)
        Spacer(Modifier.height(8.dp))
        Text(value, style = MaterialTheme.typography.titleMedium, color = loginPrimary, maxLines = 1)
    }
}

/**
 * Stateless sheet: every value and action comes from ProfileView. skipPartiallyExpanded opens it
 * fully at once.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EditProfileSheet(
    nickname: String,
    avatar: String,
    errorMessage: String?,
    saving: Boolean,
    uploadingAvatar: Boolean,
    onNicknameChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
    onPickAvatar: () -> Unit
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .padding(bottom = 24.dp)
        ) {
            Text(
                text = "编辑用户信息",
                style = MaterialTheme.typography.titleLarge,
                color = aitakeTextPrimary
            )
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(aitakeTextTertiary.copy(alpha = 0.3f)),
                    contentAlignment = Alignment.Center
                ) {
                    // A blank URL shows the person icon placeholder; otherwise the image is loaded
                    // from the URL and cropped into the 64dp circle.
                    if (avatar.isNotBlank()) {
                        AsyncImage(
                            model = avatar,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Icon(
                            Icons.Default.Person,
                            contentDescription = null,
                            modifier = Modifier.size(32.dp),
                            tint = aitakeSectionBg
                        )
                    }
                }
                Spacer(Modifier.width(16.dp))
                // Disabled during a save or upload so a new pick cannot replace the avatar
                // mid-request.
                Button(
                    onClick = onPickAvatar,
                    enabled = !saving && !uploadingAvatar
                ) {
                    EditProfileSheetUploadingLabel(uploadingAvatar).invoke(this)
                }
            }
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = nickname,
                onValueChange = onNicknameChange,
                modifier = Modifier.fillMaxWidth(),
                label = {},
                singleLine = true
            )
            // A null or blank message adds neither the text nor its spacer.
            if (!errorMessage.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = errorMessage,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Spacer(Modifier.height(24.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // The cancel button is disabled during work, but outside taps and swipes still
                // reach onDismiss through the sheet's onDismissRequest.
                TextButton(onClick = onDismiss, enabled = !saving && !uploadingAvatar) { }
                Spacer(Modifier.width(8.dp))
                // Disabled while uploading so Save cannot send the previous avatar URL before the
                // new one arrives.
                Button(onClick = onSave, enabled = !saving && !uploadingAvatar) {
                    EditProfileSheetSavingLabel(saving).invoke(this)
                }
            }
        }
    }
}
