/*
 * Shows a feedback-and-complaint screen with two modes switched by chips: a form for a new entry
 * and a list of the user's past entries. The list is fetched once when the screen first composes,
 * through loadList, which reports progress and results only through the callbacks it is given.
 * Form fields live in MutableState holders, and the holder objects themselves are handed to
 * submitFeedback. Each list row is drawn by FeedbackItemCard, which maps the raw type string to a
 * label.
 */
package cn.evnevel.aitake.ui.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.FeedbackItemDto
import cn.evnevel.aitake.ui.theme.aitakePageBg
import cn.evnevel.aitake.ui.theme.aitakeSectionBg
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary
import cn.evnevel.aitake.ui.theme.aitakeTextSecondary
import cn.evnevel.aitake.ui.theme.aitakeTextTertiary
import cn.evnevel.aitake.ui.theme.loginPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Type values compared against FeedbackItemDto.type in FeedbackItemCard and held in submitType;
 * any other server value is shown as its raw text.
 */
private const val TYPE_FEEDBACK = "FEEDBACK"
private const val TYPE_COMPLAINT = "COMPLAINT"

/**
 * 反馈与投诉：新建反馈/投诉、列表查看
 */
@Composable
fun FeedbackView(onBack: () -> Unit) {
    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Each field keeps both the MutableState holder and a delegated variable, so the composable
    // reads and writes plain values while submitFeedback gets the holders and can change them from
    // its coroutine.
    val submitTypeState = remember { mutableStateOf(TYPE_FEEDBACK) }
    var submitType by submitTypeState
    val contentState = remember { mutableStateOf("") }
    var content by contentState
    val contactState = remember { mutableStateOf("") }
    var contact by contactState
    val submittingState = remember { mutableStateOf(false) }
    val submitting by submittingState
    val listDataState = remember { mutableStateOf<List<FeedbackItemDto>>(emptyList()) }
    var listData by listDataState
    val loadingListState = remember { mutableStateOf(false) }
    var loadingList by loadingListState
    // Plain remember without a saveable variant, so this tab choice and the fields above start
    // over whenever FeedbackView leaves and re-enters composition.
    var showSubmitForm by remember { mutableStateOf(true) }

    // The Unit key runs this once per entry into composition. loadList launches into
    // coroutineScope, so the request is tied to this composable's lifetime rather than only to
    // this effect.
    LaunchedEffect(Unit) {
        loadList(coroutineScope, snackbarHostState, { loadingList = true }, { loadingList = false }, { listData = it })
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("反馈与投诉", color = aitakeTextPrimary) },
                navigationIcon = { FeedbackViewBackButton(onBack)() },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = aitakeSectionBg)
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(aitakePageBg)
        ) {
            // The two chips act as one mutually exclusive tab switch, since both read the single
            // showSubmitForm flag.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                FilterChip(
                    selected = showSubmitForm,
                    onClick = { showSubmitForm = true },
                    label = { Text("新建反馈/投诉") }
                )
                FilterChip(
                    selected = !showSubmitForm,
                    onClick = { showSubmitForm = false },
                    label = { Text("我的记录") }
                )
            }
            // Only one branch is composed at a time, so switching to the list drops the form's
            // scroll position while its text stays in the remembered states.
            if (showSubmitForm) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp)
                ) {
                    Text("类型", style = MaterialTheme.typography.bodyMedium, color = aitakeTextSecondary)
                    Spacer(Modifier.height(6.dp))
                    // Selecting a type simply overwrites submitType; exactly one chip appears
                    // selected because both compare against that one value.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        FilterChip(
                            selected = submitType == TYPE_FEEDBACK,
                            onClick = { submitType = TYPE_FEEDBACK },
                            label = { Text("反馈") }
                        )
                        FilterChip(
                            selected = submitType == TYPE_COMPLAINT,
                            onClick = { submitType = TYPE_COMPLAINT },
                            label = { Text("投诉") }
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    OutlinedTextField(
                        value = content,
                        onValueChange = { content = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("内容") },
                        placeholder = { Text("请详细描述您的反馈或投诉内容…") },
                        minLines = 4,
                        maxLines = 6,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = aitakeTextPrimary,
                            unfocusedTextColor = aitakeTextPrimary,
                            cursorColor = loginPrimary,
                            focusedBorderColor = loginPrimary,
                            focusedLabelColor = loginPrimary
                        )
                    )
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = contact,
                        onValueChange = { contact = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("联系方式（选填）") },
                        placeholder = { Text("手机号/邮箱，便于我们联系您") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions.Default,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = aitakeTextPrimary,
                            unfocusedTextColor = aitakeTextPrimary,
                            cursorColor = loginPrimary,
                            focusedBorderColor = loginPrimary,
                            focusedLabelColor = loginPrimary
                        )
                    )
                    Spacer(Modifier.height(20.dp))
                    // Content is trimmed before checking and sending. For example, "  hi " is
                    // submitted as "hi", while input of only spaces is rejected with a snackbar
                    // and no request is made.
                    Button(
                        onClick = {
                            val text = content.trim()
                            if (text.isBlank()) {
                                coroutineScope.launch {
                                    showMissingContentSnackbar(snackbarHostState)
                                }
                                // Leaves the click handler early so a blank entry never reaches
                                // submitFeedback.
                                return@Button
                            }
                            coroutineScope.launch {
                                // Receives the list's loading and data holders along with the form
                                // holders, so it can update the list state as well as the form.
                                submitFeedback(text, snackbarHostState, submittingState, submitTypeState, contactState, contentState, coroutineScope, loadingListState, listDataState)
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        enabled = !submitting,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = loginPrimary)
                    ) {
                        with(FeedbackSubmitButtonContent(submittingState)) { invoke() }
                    }
                }
            } else {
                // The spinner shows only when nothing is loaded yet. A reload over existing data
                // keeps the old list on screen instead of blanking it.
                if (loadingList && listData.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = loginPrimary)
                    }
                } else if (listData.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("暂无记录", color = aitakeTextSecondary)
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Rows are addressed by index into listData rather than by key, so a
                        // replaced list is laid out again by position.
                        items(listData.size, contentType = FeedbackItemContentType(FeedbackItemNoContentType, listData)) { index ->
                            with(FeedbackItemContent(listData)) { invoke(index) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fire-and-forget: it returns at once and the result arrives through setList. Loading starts with
 * setLoading and is cleared by clearLoading once the request either returns or throws an
 * Exception.
 */
internal fun loadList(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    setLoading: () -> Unit,
    clearLoading: () -> Unit,
    setList: (List<FeedbackItemDto>) -> Unit
) {
    scope.launch {
        setLoading()
        try {
            // Only the first page of 50 is requested, so entries past the fiftieth never appear in
            // the list.
            val result = ApiClient.rogApi.getFeedbackMyPage(pageNo = 1, pageSize = 50)
            // A response that is not successful, or has no data, leaves the current list untouched
            // and shows no message. Only a thrown exception produces the snackbar.
            if (result.isSuccess && result.data != null) {
                // A successful response with a null list becomes an empty list, which the screen
                // shows as the no-records message.
                setList(result.data!!.list ?: emptyList())
            }
        } catch (_: Exception) {
            // showSnackbar suspends until the message is dismissed or times out, so clearLoading
            // below runs only after that.
            snackbarHostState.showSnackbar("加载失败，请稍后重试")
        }
        clearLoading()
    }
}

@Composable
internal fun FeedbackItemCard(item: FeedbackItemDto) {
    // Maps the two known codes to Chinese labels. Any other code is shown unchanged, and a null
    // type yields an empty label, which the check below hides.
    val typeLabel = when (item.type) {
        TYPE_FEEDBACK -> "反馈"
        TYPE_COMPLAINT -> "投诉"
        else -> item.type ?: ""
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = aitakeSectionBg)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Skipping the empty label avoids leaving a blank padded gap before the content.
            if (typeLabel.isNotEmpty()) {
                Text(typeLabel, style = MaterialTheme.typography.labelSmall, color = aitakeTextSecondary, modifier = Modifier.padding(end = 8.dp))
            }
            // The weight makes the text column take all the width left after the optional label,
            // so long content wraps instead of pushing the row wider.
            Column(modifier = Modifier.weight(1f)) {
                // Content is cut to three lines, and a null content is shown as an empty line
                // rather than hiding the card.
                Text(
                    text = item.content ?: "",
                    style = MaterialTheme.typography.bodyMedium,
                    color = aitakeTextPrimary,
                    maxLines = 3
                )
                // A null or blank createTime omits both the spacer and the text, so the card does
                // not gain empty height.
                item.createTime?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(4.dp))
                    Text(it, style = MaterialTheme.typography.bodySmall, color = aitakeTextTertiary)
                }
            }
        }
    }
}
