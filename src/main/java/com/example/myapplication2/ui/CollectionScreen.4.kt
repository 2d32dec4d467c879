package com.example.myapplication2.ui

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.myapplication2.network.CommentModel
import com.example.myapplication2.network.VideoModel
import kotlin.collections.getOrNull
import kotlinx.coroutines.CoroutineScope

/**
 * This resets the same three states to the same values as clearSheetStateOnDismiss.
 */
internal fun clearSheetState(
    replyVisible: MutableState<Boolean>,
    sendEnabled: MutableState<Boolean>,
    draft: MutableState<String>
) {
    setReplyVisible(replyVisible, false)
    setSendEnabled(sendEnabled, false)
    setDraftText(draft, "")
}

internal fun clearSheetStateOnDismiss(
    replyVisible: MutableState<Boolean>,
    sendEnabled: MutableState<Boolean>,
    draft: MutableState<String>
) {
    setReplyVisible(replyVisible, false)
    setSendEnabled(sendEnabled, false)
    setDraftText(draft, "")
}

private fun LazyListScope.addCommentItems(
    commentList: androidx.compose.runtime.State<List<CommentModel>>
) {
    // Count, content type and item content are all built from this one snapshot, so the indices
    // stay in step with each other.
    val comments = commentsOf(commentList)
    items(
        count = comments.size,
        contentType = commentItemContentType(comments),
        itemContent = commentItemContent(comments, commentList)
    )
}

private fun updateDraftText(
    draft: MutableState<String>,
    value: String
) {
    setDraftText(draft, value)
}

private fun sendCommentFromKeyboard(
    model: CollectionViewModel,
    videos: androidx.compose.runtime.State<List<VideoModel>>,
    selectedIndex: androidx.compose.runtime.State<Int>,
    draftText: androidx.compose.runtime.MutableState<String>,
    replyVisible: androidx.compose.runtime.MutableState<Boolean>,
    keyboardActions: KeyboardActionScope
) {
    // getOrNull yields null when the index is out of range, for example -1 or any index into an
    // empty list, so nothing is sent in that case.
    val video = videos.value.getOrNull(selectedIndex.value)
    if (video != null) {
        model.sendComment(
            video.id,
            draftText.value,
            {
                // The draft is cleared only inside the first callback. The second callback does
                // nothing, so the typed text stays put whenever that path runs.
                setDraftText(draftText, "")
                setSendEnabled(replyVisible, false)
            },
            {}
        )
    }
}

private fun sendCommentFromButton(
    model: CollectionViewModel,
    videos: androidx.compose.runtime.State<List<VideoModel>>,
    selectedIndex: androidx.compose.runtime.State<Int>,
    draftText: androidx.compose.runtime.MutableState<String>,
    replyVisible: androidx.compose.runtime.MutableState<Boolean>
) {
    // Same guard as the keyboard path: an out-of-range selection sends nothing.
    val video = videos.value.getOrNull(selectedIndex.value)
    if (video != null) {
        model.sendComment(
            video.id,
            draftText.value,
            {
                // Cleared only from the first callback, as in the keyboard path.
                setDraftText(draftText, "")
                setSendEnabled(replyVisible, false)
            },
            {}
        )
    }
}

private fun resetDraftAndSend(
    sendEnabled: MutableState<Boolean>,
    draft: MutableState<String>
) {
    setSendEnabled(sendEnabled, false)
    setDraftText(draft, "")
}

private fun enableSend(sendEnabled: MutableState<Boolean>) {
    setSendEnabled(sendEnabled, true)
}

private fun hideCommentSheet(sheetVisible: MutableState<Boolean>) {
    setSheetVisible(sheetVisible, false)
}

// Content of the episode picker bottom sheet: a title row followed by the episode list.
@Composable
internal fun ColumnScope.SheetContent(
    videos: androidx.compose.runtime.State<List<VideoModel>>,
    activity: Activity?,
    scope: CoroutineScope,
    model: CollectionViewModel,
    selectedIndex: androidx.compose.runtime.State<Int>,
    draftText: androidx.compose.runtime.MutableState<String>,
    replyVisible: androidx.compose.runtime.MutableState<Boolean>,
    sheetVisible: androidx.compose.runtime.MutableState<Boolean>,
    snackbarHostState: SnackbarHostState
) {
    // The height cap of 520.dp keeps the sheet bounded. Longer episode lists scroll inside the
    // LazyColumn instead of growing the sheet.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 520.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, top = 24.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "选集",
                color = Color(0xFF333333),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // The keys are State holders, not their values, so the lambda is kept while the same
        // holders are passed. The list is read from videos inside the lambda each time LazyColumn
        // runs its content, so a new list still shows without rebuilding the lambda.
        val videosContent: LazyListScope.() -> Unit = remember(videos, activity, scope, model, selectedIndex) {
            {
                val videoList = videosOf(videos)
                // The item count and the per-index lookups share the same videoList, so an index
                // never points past the list being shown.
                items(
                    count = videoList.size,
                    contentType = videoItemContentType(videoList),
                    itemContent = videoItemContent(
                        videoList,
                        draftText,
                        activity,
                        scope,
                        model,
                        replyVisible,
                        sheetVisible,
                        snackbarHostState,
                        videos,
                        selectedIndex
                    )
                )
            }
        }

        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            contentPadding = PaddingValues(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = videosContent
        )
    }
}

/**
 * Reading .value inside composition subscribes the caller, so it recomposes when the state
 * changes.
 */
fun videosOf(state: androidx.compose.runtime.State<List<VideoModel>>) = state.value
fun selectedIndexOf(state: androidx.compose.runtime.State<Int>) = state.value
private fun titleOf(state: androidx.compose.runtime.State<String>) = state.value
private fun flagOf(state: androidx.compose.runtime.State<Boolean>) = state.value
private fun subtitleOf(state: androidx.compose.runtime.State<String>) = state.value

internal fun commentsOf(state: androidx.compose.runtime.State<List<CommentModel>>) = state.value
private fun numberOf(state: androidx.compose.runtime.State<Int>) = state.value
/**
 * Writing a MutableState schedules recomposition of every reader.
 */
private fun setDraftText(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}
