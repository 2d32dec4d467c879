/*
 * Draws one episode row of a lazy list: a cropped cover with a lock overlay, a title, and a
 * divider. Whether a row looks locked depends on the shared adUnlockedSet, which holds list
 * positions, so the row index decides it rather than the video id. Tapping the row runs an
 * EpisodeUnlockAction built from the shared sheet flag, pending index, view model and snackbar
 * host. The title comes from items, while the current-episode highlight and the divider count read
 * videoList and currentIndex, so the two lists are expected to line up by index.
 */
package com.example.myapplication2.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.myapplication2.network.VideoModel
import kotlinx.coroutines.CoroutineScope

/**
 * Holds state shared with the enclosing screen. Content runs once per lazy item and reads these
 * states during composition, so changes to them recompose the rows.
 */
class VideoItemContent(
    private val items: List<VideoModel>,
    private val adUnlockedSet: MutableState<Set<Int>>,
    private val activity: Activity,
    private val coroutineScope: CoroutineScope,
    private val viewModel: CollectionModel,
    private val showEpisodeSheet: MutableState<Boolean>,
    private val pendingUnlockIndex: MutableState<Int>,
    private val snackbarHostState: SnackbarHostState,
    private val videoList: State<List<VideoModel>>,
    private val currentIndex: State<Int>
){
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so callers must pass indices from the same list that
        // sized the lazy list.
        val video = items[index]
        val isUnlocked = adUnlockedSet.value.contains(index)

        // The action is cached per row and rebuilt only when index, activity, scope or view model
        // change. The state holders and snackbar host it is given are captured as they were when
        // it was built.
        val onClick = remember(index, activity, coroutineScope, viewModel) {
            EpisodeUnlockAction(index, showEpisodeSheet, pendingUnlockIndex, coroutineScope, viewModel, adUnlockedSet, activity, snackbarHostState)
        }


        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp)
                .clickable(onClick = onClick),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 封面
            Box(
                modifier = Modifier
                    .size(width = 54.dp, height = 80.dp)
            ) {
                AsyncImage(
                    model = if (!video.coverUrl.isNullOrEmpty()) {
                        video.coverUrl
                    } else {
                        "https://images.example/buy/shortCover1.jpg"
                    },
                    contentDescription = "封面",
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop
                )
                // Dimmed overlay with a lock for episodes not yet unlocked
                if (!isUnlocked) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color(0x88000000)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("🔒", fontSize = 18.sp)
                    }
                }
            }

            Spacer(modifier = Modifier.width(16.dp))

            // Weight 1f gives the text column whatever width remains after the 54dp cover and the
            // 16dp spacer.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                val title = video.title ?: ""
                // getOrNull returns null when currentIndex is out of range, for example -1 or an
                // empty list. The id comparison below then matches only a video whose id is null.
                val current = videoList.value.getOrNull(currentIndex.value)
                Text(
                    title,
                    color = if (video.id == current?.id) OrangeColor else Color(0xFF333333),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                // The hint line and its 4dp gap appear only for locked rows.
                if (!isUnlocked) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text("观看广告即可解锁", color = Color(0xFF999999), fontSize = 12.sp)
                }
            }
        }

        // The divider goes under every row except the last of videoList: with 5 videos, indices 0
        // to 3 get one. An empty list gives -1, so no row gets one.
        if (index < videoList.value.size - 1) {
            HorizontalDivider(
                modifier = Modifier.padding(top = 8.dp),
                thickness = 0.5.dp,
                color = Color(0xFFF0F0F0)
            )
        }
    }
}
