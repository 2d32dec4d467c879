/*
 * Draws one category tab inside a lazy list item: it looks up the topic by index and decides
 * whether it is selected by comparing its id with currentId. A selected tab shows its name in bold
 * black at 16sp with a short black bar beneath; any other tab shows its name in normal gray at
 * 15sp. Tapping the tab hands the topic to onCategoryClick.
 */
package com.example.myapplication2.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.myapplication2.network.TopicTypeModel

class CategoryTabsItemContent(private val items: List<TopicTypeModel>, private val currentId: String, private val onCategoryClick: (TopicTypeModel) -> Unit) {

    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items, or the list access throws. Example: a topic named 热门
        // with id "7" counts as selected when currentId is "1", not "7".
        val category = items[index]
        
        // The "热门" category is matched against the id "1"
        val isSelected = (if (category.name == "热门") "1" else category.id) == currentId
        
        Column(
            modifier = Modifier
                .clickable {
                    // The click only reports the topic; the highlight moves only once a new
                    // currentId is passed in.
                    onCategoryClick(category)            
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Category Name
            Text(
                text = category.name,
                color = if (isSelected) Color.Black else Color.Gray,
                fontSize = if (isSelected) 16.sp else 15.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
            )
            
            // Only the selected tab adds the spacer and bar, so it is 7dp taller than the others.
            if (isSelected) {
                Spacer(modifier = Modifier.height(4.dp))
                Box(
                    modifier = Modifier
                        .width(16.dp)
                        .height(3.dp)
                        .background(Color.Black, RoundedCornerShape(1.5.dp))
                )
            }
        }
    }
}
