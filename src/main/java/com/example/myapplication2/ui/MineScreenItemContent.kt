package com.example.myapplication2.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.myapplication2.network.FeaturedItemModel

/**
 * Draws one lazy-list row whose works sit side by side at equal weight.
 */
internal class MineScreenItemContent(
    private val items: List<List<FeaturedItemModel>>,
    private val viewModel: MineViewModel,
    private val onEnterSubPage: () -> Unit,
    private val photoDetailTarget: MutableState<FeaturedItemModel?>,
    private val videoDetailTarget: MutableState<FeaturedItemModel?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val pair = items[index]
        // A rotated cover anywhere in the row switches all cells to portrait 3:4
        val ratio = if (pair.any { it.coverRotate == "1" }) 3f / 4f else 4f / 3f
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 12.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            pair.forEach { item ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(ratio),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // A workType other than "1" or "2" ignores the click; known types set their
                    // target before onEnterSubPage runs.
                    MineWorkCard(
                        item = item,
                        onToggleLike = { viewModel.toggleUserWorkLike(it) },
                        onOpenPhoto = { clicked ->
                            when (clicked.workType) {
                                "1" -> {
                                    photoDetailTarget.value = clicked
                                    onEnterSubPage()
                                }

                                "2" -> {
                                    videoDetailTarget.value = clicked
                                    onEnterSubPage()
                                }
                            }
                        },
                    )
                }
            }
            // A one-item row gets an empty filler cell of equal weight and ratio, so the lone card
            // keeps half the width.
            if (pair.size == 1) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(ratio),
                )
            }
        }
    }
}
