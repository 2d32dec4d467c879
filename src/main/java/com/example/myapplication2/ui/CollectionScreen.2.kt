package com.example.myapplication2.ui

import android.app.Activity
import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.example.myapplication2.network.VideoModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun onVideoOpened(model: CollectionViewModel, video: VideoModel) {
    model.saveWatchLog(video.id)
}

private fun onPageSelected(
    page: Int,
    currentPage: MutableState<Int>,
    model: CollectionViewModel,
    unlockedPages: MutableState<Set<Int>>,
    activity: Activity?,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState
) {
    // Reselecting the current page does nothing, so the unlock check and onPageChanged run only
    // when the page actually changes.
    if (page != currentPage.value) {
        // Set before tryUnlock, which receives currentPage, so it already reads the new page.
        currentPage.value = page
        tryUnlock(unlockedPages, activity, currentPage, scope, snackbarHostState, page) {
            model.onPageChanged(page)
        }
    }
}

private fun toggleLikeAt(model: CollectionViewModel, index: Int) {
    model.toggleLike(index)
}

private fun openComments(
    model: CollectionViewModel,
    video: VideoModel,
    commentsVisible: MutableState<Boolean>,
    sheetVisible: MutableState<Boolean>,
    commentText: MutableState<String>
) {
    model.loadComments(video.id, true)
    commentsVisible.value = true
    // Opening comments hides the sheet and clears any earlier draft.
    sheetVisible.value = false
    commentText.value = ""
}

private fun startUnlockFlow(scope: CoroutineScope, context: Context) {
    // Returns at once; unlockFlow runs in scope and stops if scope is cancelled.
    scope.launch {
        unlockFlow(context)
    }
}

private fun openDialog(dialogVisible: MutableState<Boolean>) {
    dialogVisible.value = true
}

private fun runAction(action: () -> Unit) {
    action()
}

private fun resetCommentState(
    commentsVisible: MutableState<Boolean>,
    sheetVisible: MutableState<Boolean>,
    commentText: MutableState<String>
) {
    commentsVisible.value = false
    sheetVisible.value = false
    commentText.value = ""
}
