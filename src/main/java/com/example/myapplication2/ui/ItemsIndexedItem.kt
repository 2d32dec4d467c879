/*
 * Renders one comment entry in a lazy list: a circular avatar loaded by Coil, then a column with
 * the nickname, the content and the creation time, and finally a thin divider. The row data is
 * read from the plain items list. The divider test reads commentList through State, so when that
 * list changes the row is recomposed. Callers invoke the instance once per index.
 */
package com.example.myapplication2.ui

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
 * Draws one comment row. items supplies the row data, while commentList decides whether
 * the divider is drawn.
 */
internal class ItemsIndexedItem(
    private val items: List<CommentModel>,
    private val commentList: State<List<CommentModel>>
) {
    /**
     * As an operator, the instance can be called like a function with the scope and the index. The
     * index must be within items, or items[index] throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The divider check uses the size of commentList, so it should hold as many
        // entries as items.
        val item = items[index]
        // Top alignment keeps the avatar level with the nickname line when the content wraps over
        // several lines.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // item.uavatar is passed to Coil as the model. Crop fills the 38dp square before the
            // square is clipped to a circle.
            AsyncImage(
                model = item.uavatar,
                contentDescription = "头像",
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives this column all the width left after the 38dp avatar and the 10dp
            // spacer, so long content wraps instead of overflowing the row.
            Column(modifier = Modifier.weight(1f)) {
                // A null field is shown as empty text rather than as the word null.
                Text(
                    text = item.unickName ?: "",
                    color = Color(0xFFACACAC),
                    fontSize = 13.sp
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = item.content ?: "",
                    color = Color(0xFF1B1B1B),
                    fontSize = 15.sp
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = item.createTime ?: "",
                    color = Color(0xFF979797),
                    fontSize = 12.sp
                )
            }
        }
        // 最后一条评论下方不画分割线
        if (index < commentList.value.size - 1) {
            // With 3 comments, size - 1 is 2, so indices 0 and 1 get a divider and index 2 does
            // not. With an empty list the limit is -1, so no divider is drawn.
            HorizontalDivider(
                thickness = 0.5.dp,
                color = Color(0xFFEEEEEE)
            )
        }
    }
}
