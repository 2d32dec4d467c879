/*
 * Asks the view model for more featured items once the shown index nears the end of the list.
 */
package com.example.myapplication2.ui

import androidx.compose.runtime.State
import com.example.myapplication2.network.FeaturedItemModel

fun fetchMoreFeatured(
    index: Int,
    viewModel: HomeViewModel,
    isReviewMode: Boolean,
    featuredList: State<List<FeaturedItemModel>>
) {
    // With 10 items, indexes 8 and 9 trigger a fetch; with an empty list, any index from -2 up
    // does.
    if (index >= featuredList.value.size - 2) {
        viewModel.fetchFeaturedLists(if (isReviewMode) "develop" else "")
    }
}
