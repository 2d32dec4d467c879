package com.example.myapplication2.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.myapplication2.network.CommentModel
import com.example.myapplication2.network.VideoModel

// Reset, comment-sending and list-building helpers used by the home screen's callbacks.
internal fun resetSearchState(showSearch: MutableState<Boolean>, showSeriesDialog: MutableState<Boolean>, currentUserInput: MutableState<String>) { setSearchVisible(showSearch, false); setDialogVisible(showSeriesDialog, false); setReplyText(currentUserInput, "") }
internal fun resetSearchStateOnDismiss(showSearch: MutableState<Boolean>, showSeriesDialog: MutableState<Boolean>, currentUserInput: MutableState<String>) { setSearchVisible(showSearch, false); setDialogVisible(showSeriesDialog, false); setReplyText(currentUserInput, "") }

/**
 * The comments are read once when the list is built, giving one row per comment in list order.
 */
fun LazyListScope.buildVideoList(comments: State<List<CommentModel>>) { val list = readComments(comments); itemsIndexed(list) { index, comment ->
            CommentItem(comment = comment)
        } }

private fun updateCommentText(state: MutableState<String>, value: String) { setReplyText(state, value) }
/**
 * Keyboard Done path. The same index picks the video and is sent as the episode number. An index
 * outside the list sends nothing. On failure the text and the dialog stay as they are, so the user
 * can retry.
 */
private fun sendCommentOnDone(viewModel: HomeViewModel, currentVideos: State<List<VideoModel>>, currentIndexState: MutableState<Int>, replyText: MutableState<String>, showSeriesDialog: MutableState<Boolean>, keyboard: KeyboardActionScope) { readVideos(currentVideos).getOrNull(readIndex(currentIndexState))?.let { video -> viewModel.sendDramaComment(dramaId = video.id, episodeNumber = readIndex(currentIndexState), content = readText(replyText), onSuccess = { setReplyText(replyText, ""); setDialogVisible(showSeriesDialog, false) }, onError = {}) } }
/**
 * Send-button path with the same rules as the Done path. The input is cleared and the dialog
 * closed only on success.
 */
private fun sendCommentOnClick(viewModel: HomeViewModel, currentVideos: State<List<VideoModel>>, currentIndexState: MutableState<Int>, replyText: MutableState<String>, showSeriesDialog: MutableState<Boolean>) { readVideos(currentVideos).getOrNull(readIndex(currentIndexState))?.let { video -> viewModel.sendDramaComment(dramaId = video.id, episodeNumber = readIndex(currentIndexState), content = readText(replyText), onSuccess = { setReplyText(replyText, ""); setDialogVisible(showSeriesDialog, false) }, onError = {}) } }
internal fun closeAndClearInput(showSeriesDialog: MutableState<Boolean>, replyText: MutableState<String>) { setDialogVisible(showSeriesDialog, false); setReplyText(replyText, "") }
internal fun openDialog(showSeriesDialog: MutableState<Boolean>) { setDialogVisible(showSeriesDialog, true) }
/**
 * Hides both flags and clears the input through the sheet, panel and input setters.
 */
internal fun resetAllFields(showSearch: MutableState<Boolean>, showSeriesDialog: MutableState<Boolean>, currentUserInput: MutableState<String>) { setSheetVisible(showSearch, false); setPanelVisible(showSeriesDialog, false); setInputText(currentUserInput, "") }
