/*
 * Draws one comment row for a lazy list: a round avatar loaded asynchronously from `uavatar`, then
 * the nickname, content and creation time stacked in a column, with a thin divider below. The row
 * data comes from `items`, but whether the divider shows depends on the current size of
 * `commentList`. Both lists therefore need the same length for the last row to be the only one
 * without a divider.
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

// 评论列表项内容（使用 Coil 加载头像）
class CollectionScreenItemContent(
    private val items: List<CommentModel>,
    private val commentList: State<List<CommentModel>>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within `items`; an out-of-range index throws here before anything is
        // drawn.
        val comment = items[index]


        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // ✅ 使用 Coil 异步加载头像
            AsyncImage(
                model = comment.uavatar,
                contentDescription = "头像",
                modifier = Modifier.size(38.dp).clip(CircleShape),
                contentScale = ContentScale.Crop
            )
            // Puts a 10dp gap between the 38dp avatar and the text column.
            Spacer(modifier = Modifier.width(10.dp))
            // Weight 1f gives the text column all the row width left after the avatar and the
            // spacer.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                // Null fields are drawn as empty text, so a row with missing data still renders.
                Text(
                    comment.unickName ?: "",
                    color = Color(0xFFACACAC),
                    fontSize = 13.sp
                )
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    comment.content ?: "",
                    color = Color(0xFF1B1B1B),
                    fontSize = 15.sp
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    comment.createTime ?: "",
                    color = Color(0xFF979797),
                    fontSize = 12.sp
                )
            }
        }
        // A divider goes after every row except the last: with three comments, indexes 0 and 1 get
        // one and index 2 does not. For an empty list the bound is -1, so no index passes. Reading
        // `commentList.value` during composition also makes this row recompose when that state
        // changes.
        if (index < commentList.value.size - 1) {
            HorizontalDivider(
                thickness = 0.5.dp,
                color = Color(0xFFEEEEEE)
            )
        }
    }
}
