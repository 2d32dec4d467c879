/*
 * Draws one comment row for a lazy list. `invoke` runs once per index: it casts `items[index]` to
 * `CommentModel` and lays out a round avatar beside a column holding the nickname, content and
 * time. A thin divider then follows the row. The row's data comes from `items`, but the divider
 * check reads the size of `dramaCommentListState`'s current value.
 */
package com.example.myapplication2.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.myapplication2.network.CommentModel

/**
 * Reading `dramaCommentListState.value` inside the composable `invoke` subscribes this row to that
 * State, so it recomposes when the comment list changes.
 */
internal class HomeScreenCommentItemContent(
    private val items: List<*>,
    private val dramaCommentListState: State<List<CommentModel>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The element must be a non-null `CommentModel`, or this cast throws.
        val comment = items[index] as CommentModel
        val comments = dramaCommentListState.value
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Coil loads `uavatar` asynchronously. `Crop` fills the 38dp square before the circle
            // clip, so the avatar shows no empty bands.
            AsyncImage(
                model = comment.uavatar,
                contentDescription = "头像",
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
            Spacer(modifier = Modifier.width(10.dp))
            // `weight(1f)` gives the text column all width left after the 38dp avatar and the 10dp
            // gap, so long content wraps inside the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Null nickname, content or time is shown as empty text instead of the word
                // "null".
                Text(
                    text = comment.unickName ?: "",
                    color = Color(0xFFACACAC),
                    fontSize = 13.sp
                )
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = comment.content ?: "",
                    color = Color(0xFF1B1B1B),
                    fontSize = 15.sp
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = comment.createTime ?: "",
                    color = Color(0xFF979797),
                    fontSize = 12.sp
                )
            }
        }
        // Divider between comments, not after the last one
        if (index < comments.size - 1) {
            // With three comments in the state list, indices 0 and 1 get this 0.5dp line and index
            // 2 does not.
            HorizontalDivider(
                thickness = 0.5.dp,
                color = Color(0xFFEEEEEE)
            )
        }
    }
}
