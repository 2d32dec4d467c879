package com.example.myapplication2.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.myapplication2.network.VideoModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click and state-change callbacks used by the home screen and the tab row composable.
@Composable
private fun TopTab(
    viewModel: HomeViewModel, 
    currentModuleType: State<Int>,
    tabName: String, 
    moduleId: Int
) {
    val selected = currentModuleType.value == moduleId
    // Module types 0 and 1 use a dark background, so the tabs are drawn light there
    val textColor = when {
        currentModuleType.value == 0 || currentModuleType.value == 1 -> {
            if (selected) Color.White else Color.LightGray
        }
        else -> {
            if (selected) Color.Black else Color.Gray
        }
    }
    
    // clickable comes before padding, so the touch area includes the 4dp/10dp padding, not just
    // the text.
    Column(
        modifier = Modifier
            .clickable { viewModel.changeModuleType(moduleId) }
            .padding(horizontal = 4.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = tabName, 
            color = textColor, 
            fontSize = if(selected) 18.sp else 16.sp,
            fontWeight = if(selected) FontWeight.Bold else FontWeight.Normal
        )
        // Only the selected tab gets the 4dp spacer and 2dp bar, making it 6dp taller;
        // Arrangement.Top keeps every label aligned at the top.
        if (selected) {
            Spacer(modifier = Modifier.height(4.dp))
            val underlineColor = when {
                // Must follow the same module-type rule as textColor so the underline matches the
                // label.
                currentModuleType.value == 0 || currentModuleType.value == 1 -> Color.White
                else -> Color.Black
            }
            Box(
                modifier = Modifier
                    .width(20.dp)
                    .height(2.dp)
                    .background(underlineColor)
            )
        }
    }
}

/**
 * Closes the sheet and comment input together and clears the draft, so a reopened sheet starts
 * empty.
 */
private fun resetSheetState(
    showEpisodeSheet: MutableState<Boolean>,
    showCommentInput: MutableState<Boolean>,
    commentText: MutableState<String>
) {
    showEpisodeSheet.value = false
    showCommentInput.value = false
    commentText.value = ""
}

fun selectVideo(
    video: VideoModel,
    scrollToTop: () -> Unit,
    currentVideo: MutableState<VideoModel?>
) {
    // The current video is set before scrolling, so the scroll runs with the new video already in
    // state.
    currentVideo.value = video
    scrollToTop()
}

fun showSheet(showEpisodeSheet: MutableState<Boolean>, scrollToTop: () -> Unit) {
    scrollToTop()
    showEpisodeSheet.value = true
}

fun dismissSheet(scrollToTop: () -> Unit, showEpisodeSheet: MutableState<Boolean>) {
    scrollToTop()
    showEpisodeSheet.value = false
}

fun showPanel(scrollToTop: () -> Unit, showSharePanel: MutableState<Boolean>) {
    scrollToTop()
    showSharePanel.value = true
}

fun launchDramaAction(scope: CoroutineScope, context: Context) {
    // Requires login first: a logged-out user is sent to LoginActivity and nothing else runs.
    // Otherwise it toggles CURRENT_DRAMA_ID in the library keyed by the phone-based uid, removing
    // it if present and adding it if not.
    scope.launch { val ss = SessionStore(context); if (!ss.isLoggedIn()) { context.startActivity(Intent(context, LoginActivity::class.java)); return@launch }; val uid = "lib_drama_" + (ss.getPhone() ?: ""); if (DramaStore.getInLibrary(uid, CURRENT_DRAMA_ID)) { DramaStore.removeFromLibrary(uid, CURRENT_DRAMA_ID) } else { DramaStore.addToLibrary(uid, CURRENT_DRAMA_ID) } }
}

fun dismissPanel(scrollToTop: () -> Unit, showSharePanel: MutableState<Boolean>) {
    scrollToTop()
    showSharePanel.value = false
}

fun saveWatchLog(viewModel: HomeViewModel, video: VideoModel) {
    viewModel.saveShortDramaWatchLog(video.id)
}

fun toggleLike(viewModel: HomeViewModel, index: Int) {
    viewModel.toggleDramaLike(index)
}

fun selectEpisode(
    index: Int,
    viewModel: HomeViewModel,
    video: VideoModel,
    mutableEpisodeIndex: MutableState<Int>,
    showEpisodeSheet: MutableState<Boolean>,
    showCommentInput: MutableState<Boolean>,
    commentText: MutableState<String>
) {
    // Keeps the episode sheet open but closes the comment input and drops any unsent draft;
    // comments reload by video id, not by episode index.
    mutableEpisodeIndex.value = index
    viewModel.loadDramaComments(video.id, true)
    showEpisodeSheet.value = true
    showCommentInput.value = false
    commentText.value = ""
}
