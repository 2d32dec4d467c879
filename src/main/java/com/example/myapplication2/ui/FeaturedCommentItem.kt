/*
 * Renders one featured comment as a lazy-list row, built inside LazyItemScope. The row's content
 * comes from items at index i, and the Coil-loaded avatar comes from the model's header. Only the
 * size of commentListState's current list decides whether a divider follows the row.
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
import com.example.myapplication2.network.FeaturedCommentModel

// Featured comment list item: circular 40dp avatar + weighted column
// (nickName 13sp / comment 15sp / diffDec 12sp), divider if not last.
@Composable
fun LazyItemScope.FeaturedCommentItem(
    i: Int,
    items: List<FeaturedCommentModel>,
    commentListState: State<List<FeaturedCommentModel>>
) {
    // i must be a valid index of items, because an out-of-range index throws before anything is
    // drawn.
    val model = items[i]
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Avatar — circular 40dp.
        AsyncImage(
            model = model.header,
            contentDescription = "头像",
            modifier = Modifier.size(40.dp).clip(CircleShape),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(10.dp))

        // weight(1f) gives the column all the width left after the avatar and gap, so long
        // comments wrap instead of widening the row.
        Column(Modifier.weight(1f)) {
            // Null nickName, comment or diffDec values become empty strings, and the Text and the
            // spacer after it are still laid out.
            Text(
                text = model.nickName ?: "",
                color = Color(0xFFACACAC),
                fontSize = 13.sp
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = model.comment ?: "",
                color = Color(0xFF1B1B1B),
                fontSize = 15.sp
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = model.diffDec ?: "",
                color = Color(0xFF979797),
                fontSize = 12.sp
            )
        }
    }

    // Divider between items — except after the last one.
    if (i < commentListState.value.size - 1) {
        // With three comments, 3 - 1 = 2, so items 0 and 1 draw this divider and item 2 does not.
        // An empty state list draws none.
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFEEEEEE))
    }
}
