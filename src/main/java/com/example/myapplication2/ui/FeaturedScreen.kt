/*
 * Shows a feed of featured works: a horizontal row of topic tabs sits above a two-column staggered
 * grid of cards, and both are fed by state flows collected from HomeViewModel. Tapping a card
 * stores it in local remembered state, and the next composition swaps the whole feed for a video
 * or photo detail screen. onEnterSubPage and onExitSubPage tell the caller when that swap happens.
 * Composing the last grid item starts a fetch for more items. FeaturedCard draws each item from
 * its fields: cover height, a placeholder when there is no cover, a play marker, a visit count
 * shown only to the owner, and a like icon.
 */
package com.example.myapplication2.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.myapplication2.network.FeaturedItemModel
import com.example.myapplication2.network.StorageManager
import com.example.myapplication2.network.TopicTypeModel

/**
 * Hosts the feed and its two detail screens. Which one is visible depends only on selectedVideo
 * and selectedPhoto. isReviewMode changes the top insets and is also passed to the paging call.
 */
@Composable
fun FeaturedScreen(
    viewModel: HomeViewModel = viewModel(),
    onEnterSubPage: () -> Unit = {},
    onExitSubPage: () -> Unit = {},
    onGoWelfare: () -> Unit = {},
    isReviewMode: Boolean = false
) {
    val topicTypes by viewModel.topicTypes.collectAsState()
    val currentTopicId by viewModel.currentTopicId.collectAsState()
    // The State holder is kept as well as the delegated value so it can be passed to
    // fetchMoreFeatured. Reading a State gives whatever list it holds at the moment of the read,
    // not the snapshot captured by this composition.
    val featuredListState = viewModel.featuredList.collectAsState()
    val featuredList by featuredListState
    
    // Only one of these two is ever non-null. While either is set, the grid is not composed, so no
    // second card can be tapped.
    var selectedVideo by remember { mutableStateOf<FeaturedItemModel?>(null) }
    var selectedPhoto by remember { mutableStateOf<FeaturedItemModel?>(null) }

    // Use uid from userInfo
    val currentUserId = remember { StorageManager.getUserInfo()?.uid?.toString() ?: "" }

    // The video detail screen gets the active topic and the view model's order and sort values
    // along with the item. onBack clears the selection first, so the next composition shows the
    // feed again, and then notifies the caller.
    if (selectedVideo != null) {
        FeaturedVideoDetailScreen(
            video = selectedVideo!!,
            currentTopicId = currentTopicId,
            featuredOrder = viewModel.featuredOrder,
            featuredSort = viewModel.featuredSort,
            currentUserId = currentUserId,
            onBack = { 
                selectedVideo = null 
                onExitSubPage()
            },
            onGoWelfare = onGoWelfare
        )
        // The early return keeps the tabs and grid out of composition while a detail screen is
        // shown.
        return
    }

    if (selectedPhoto != null) {
        // userId here is the uid of the photo's author, taken from the selected item, not the
        // signed-in user's id.
        FeaturedPhotoDetailScreen(
            photo = selectedPhoto!!,
            userId = selectedPhoto!!.userUid,
            onBack = { 
                selectedPhoto = null 
                onExitSubPage()
            },
            onGoWelfare = onGoWelfare
        )
        return
    }

    // In review mode the column pads only for the status bar inset. Otherwise it skips that inset
    // and uses a fixed 90dp top offset instead, e.g. top padding 0dp plus the status bar versus a
    // flat 90dp.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F5F5))
            .then(if (isReviewMode) Modifier.statusBarsPadding() else Modifier)
            .padding(top = if (isReviewMode) 0.dp else 90.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header Panels (Category Tabs)
        CategoryTabs(
            categories = topicTypes, 
            currentId = currentTopicId,
            onCategoryClick = { viewModel.changeTopicType(it) }
        )

        // Content Area
        LazyVerticalStaggeredGrid(
            columns = StaggeredGridCells.Fixed(2),
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 8.dp),
            contentPadding = PaddingValues(top = 8.dp, bottom = 80.dp),
            verticalItemSpacing = 8.dp,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Items are addressed by position only, with no key, so each card's identity and its
            // LaunchedEffect are tied to the index.
            items(featuredList.size) { index ->
                val item = featuredList[index]
                // Keyed on index, the effect runs when the item at that index enters composition,
                // and again only if it leaves and comes back. With 20 items, index 19 triggers a
                // fetch. After the list grows to 40, index 19 does not rerun, because its key is
                // unchanged, and index 39 becomes the trigger.
                LaunchedEffect(index) {
                    // Reaching the last item asks for the next page
                    if (index == featuredList.size - 1) {
                        // The size check uses the list from the composition that launched the
                        // effect, while the State holder passed here exposes the live value.
                        fetchMoreFeatured(index, viewModel, isReviewMode, featuredListState)
                    }
                }
                // workType "2" opens the video screen and "1" opens the photo screen. Any other
                // value does nothing on tap, and onEnterSubPage is not called.
                FeaturedCard(
                    model = item,
                    currentUserId = currentUserId,
                    onLikeClick = { viewModel.toggleFeaturedLike(it) },
                    onItemClick = { 
                        if (it.workType == "2") {
                            selectedVideo = it
                            onEnterSubPage()
                        } else if (it.workType == "1") {
                            selectedPhoto = it
                            onEnterSubPage()
                        }
                    }
                )
            }
        }
    }
}

/**
 * Draws one text tab per topic. A tab is selected when its id equals currentId. A click hands back
 * the whole topic model, not just its id.
 */
@Composable
fun CategoryTabs(
    categories: List<TopicTypeModel>, 
    currentId: String,
    onCategoryClick: (TopicTypeModel) -> Unit
) {
    // With no topics, nothing is drawn, not even the white strip, so the grid starts right under
    // the top padding.
    if (categories.isEmpty()) return
    
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        // Tabs have no key, so they are tracked by position in the list.
        items(categories) { category ->
            val isSelected = category.id == currentId
            Text(
                text = category.name,
                color = if (isSelected) Color.Black else Color.Gray,
                fontSize = 16.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier.clickable { onCategoryClick(category) }
            )
        }
    }
}

/**
 * Draws one work as a rounded card. Clicks on the card body and on the like icon are reported
 * separately, and both pass back the same model.
 */
@Composable
fun FeaturedCard(
    model: FeaturedItemModel,
    currentUserId: String,
    onLikeClick: (FeaturedItemModel) -> Unit = {},
    onItemClick: (FeaturedItemModel) -> Unit = {}
) {
    // The background is drawn with its own rounded shape. The clip that follows rounds the
    // children and the clickable ripple to match.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp))
            .clickable { onItemClick(model) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The cover and its overlays share this Box: the play marker sits at the top end and the
        // owner's visit count at the bottom start.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            if (model.coverUrl != null) {
                // Only coverRotate "2" gives a shorter 180dp cover. "1" and every other value,
                // including null, give 220dp.
                val h = when (model.coverRotate) {
                    "1" -> 220.dp
                    "2" -> 180.dp
                    else -> 220.dp
                }
                AsyncImage(
                    model = model.coverUrl,
                    contentDescription = "Cover",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(h),
                    contentScale = ContentScale.Crop
                )
            } else {
                // A missing cover URL shows a grey 220dp placeholder, the same height as the
                // default cover, with an icon and a message that the work is still under review.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(220.dp)
                        .background(Color(0xFFEEEEEE)),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    AsyncImage(
                        model = "https://cdn.example/buy/shz.png",
                        contentDescription = "Auditing",
                        modifier = Modifier.width(75.dp)
                    )
                    Text(
                        text = "作品正在审核上传中..",
                        modifier = Modifier.padding(top = 12.dp),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // Video Play Button
            if (model.workType == "2") { // Video type
                // The play marker appears only on video works: a translucent white circle around a
                // small white dot.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .size(24.dp)
                        .background(Color(0x4DFFFFFF), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Box(modifier = Modifier.size(10.dp).background(Color.White, CircleShape))
                }
            }

            // Visit Num (if own)
            if (currentUserId == model.userUid) {
                // The visit count is drawn only when the signed-in user's id string equals the
                // card's userUid.
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AsyncImage(
                        model = "https://cdn.example/buy/browse.png",
                        contentDescription = "Browse",
                        modifier = Modifier.width(22.dp).height(12.dp)
                    )
                    Text(
                        text = model.visitNum.toString(),
                        modifier = Modifier.padding(start = 4.dp),
                        color = Color.White,
                        fontSize = 12.sp
                    )
                }
            }
        }

        // The caption appears only when text is neither null nor empty. It is cut to two lines
        // with an ellipsis.
        if (!model.text.isNullOrEmpty()) {
            Text(
                text = model.text,
                modifier = Modifier.padding(start = 8.dp, top = 8.dp, end = 8.dp),
                color = Color(0xFF333333),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the avatar and name the width left over after the like group, so a
            // long nickname is ellipsized instead of pushing the like count out of the row.
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(
                    model = model.header,
                    contentDescription = "Avatar",
                    modifier = Modifier
                        .size(20.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
                Text(
                    text = model.nickName ?: "",
                    modifier = Modifier.padding(start = 4.dp),
                    color = Color(0xFF979797),
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            Row(modifier = Modifier.padding(start = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // isLike equal to 1 picks the liked image, and any other value picks the unliked
                // one. Only the icon is clickable, not the count. The icon and number change only
                // when the list supplied from the view model changes.
                AsyncImage(
                    model = if (model.isLike == 1) "https://cdn.example/buy/home_like1.png" else "https://cdn.example/buy/home_like2.png",
                    contentDescription = "Like",
                    modifier = Modifier
                        .size(18.dp)
                        .clickable { onLikeClick(model) }
                )
                Text(
                    text = model.likeNum.toString(),
                    modifier = Modifier.padding(start = 2.dp),
                    color = Color(0xFF979797),
                    fontSize = 12.sp
                )
            }
        }
    }
}
