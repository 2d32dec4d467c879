package com.example.myapplication2.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.myapplication2.network.CommentModel
import com.example.myapplication2.network.VideoModel

// This file is one section of a larger file of top-level functions for the home screen. It holds the
// click, text-change and lazy-list handlers, and the helpers that reset or update screen state.
// Members used here but declared in other sections:
//   private fun setFlag(state: MutableState<Boolean>, value: Boolean)
//   private fun getIndex(state: MutableState<Int>): Int
//   private fun getText(state: MutableState<String>): String
//   private fun setSecondFlag(state: MutableState<Boolean>, value: Boolean)
//   private fun getVideos(state: State<List<VideoModel>>): List<VideoModel>
//   fun getComments(state: State<List<CommentModel>>): List<CommentModel>
//   private fun setText(state: MutableState<String>, text: String)
private fun resetStateOne(showSheet: MutableState<Boolean>, showInputFake: MutableState<Boolean>, fakeComment: MutableState<String>) {
    // This hides the sheet and the input and empties the draft. resetStateTwo makes the same three
    // changes.
    setFlag(showSheet, false)
    setSecondFlag(showInputFake, false)
    setText(fakeComment, "")
}

private fun resetStateTwo(showSheet: MutableState<Boolean>, showInputFake: MutableState<Boolean>, fakeComment: MutableState<String>) {
    setFlag(showSheet, false)
    setSecondFlag(showInputFake, false)
    setText(fakeComment, "")
}

private fun commentsList(commentsState: State<List<CommentModel>>, it: LazyListScope) {
    val list = getComments(commentsState)

    // The index is unused, and each comment is shown through its toString.
    it.itemsIndexed(list) { _, comment ->
        Text(text = comment.toString())
    }
}

private fun onTextChanged(fakeComment: MutableState<String>, it: String) {
    setText(fakeComment, it)
}

private fun onKeyboardSend(homeViewModel: HomeViewModel,
                           listVideos: State<List<VideoModel>>,
                           currentIndex: MutableState<Int>,
                           fakeComment: MutableState<String>,
                           showInputFake: MutableState<Boolean>,
                           keyboardActionScope: KeyboardActionScope) {
    // getOrNull yields null for a negative or too-large index or an empty list, so nothing is sent
    // in those cases.
    val video = getVideos(listVideos).getOrNull(getIndex(currentIndex))
    if (video != null) {
        // The draft is cleared and the input hidden only if sendComment invokes this lambda.
        homeViewModel.sendComment(video.id, getIndex(currentIndex), getText(fakeComment), { clearCommentAndDismiss(fakeComment, showInputFake) }, ::acknowledge)
    }
}

private fun clearCommentAndDismiss(fakeComment: MutableState<String>, showInputFake: MutableState<Boolean>) {
    setText(fakeComment, "")
    setSecondFlag(showInputFake, false)
}

private fun acknowledge(msg: String) {}

private fun onSendButtonClick(homeViewModel: HomeViewModel,
                              listVideos: State<List<VideoModel>>,
                              currentIndex: MutableState<Int>,
                              fakeComment: MutableState<String>,
                              showInputFake: MutableState<Boolean>) {
    // This is the same guard as the keyboard path: an out-of-range index or an empty list sends
    // nothing.
    val video = getVideos(listVideos).getOrNull(getIndex(currentIndex))
    if (video != null) {
        // clearAndHide makes the same two changes as clearCommentAndDismiss, so both send paths
        // leave the same state.
        homeViewModel.sendComment(video.id, getIndex(currentIndex), getText(fakeComment), { clearAndHide(fakeComment, showInputFake) }, ::acknowledgeReply)
    }
}

private fun clearAndHide(fakeComment: MutableState<String>, showInputFake: MutableState<Boolean>) {
    setText(fakeComment, "")
    setSecondFlag(showInputFake, false)
}

private fun acknowledgeReply(msg: String) {}

private fun toggleAndClear(showInputFake: MutableState<Boolean>, fakeComment: MutableState<String>) {
    // This always hides the input and never shows it, whatever the name suggests.
    setSecondFlag(showInputFake, false)
    setText(fakeComment, "")
}

private fun showState(state: MutableState<Boolean>) {
    // This sets the flag through setSecondFlag, the setter also used for showInputFake.
    setSecondFlag(state, true)
}
